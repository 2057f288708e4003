package com.melvinia.beacon.internal.chat.domain.chat

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.chat.contract.Action
import app.chat.contract.BaseStore
import app.chat.contract.ViewEvent
import app.chat.contract.ViewState
import app.chat.events.EventRefreshChecker
import app.chat.repository.ChatDatastore
import app.chat.repository.ChatEventRepository
import app.chat.repository.ChatIdGenerator
import app.chat.state.ChatEffects
import app.chat.state.ChatState
import app.chat.state.ChatUpdate
import app.chat.state.UserAction
import app.realtime.RealtimeEventHandler
import app.realtime.pusher.PusherService
import attachment.repo.download.ChatMediaDownloader
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.common.ChatState.Status
import com.melvinia.beacon.internal.chat.data.local.db.UserPresets
import com.melvinia.beacon.internal.chat.domain.chat.usecase.ChatHistoryLoader
import com.melvinia.beacon.internal.chat.domain.chat.usecase.ChatLoader
import com.melvinia.beacon.internal.chat.domain.chat.usecase.ChatStarter
import com.melvinia.beacon.internal.chat.domain.chat.usecase.ClearChatData
import com.melvinia.beacon.internal.chat.domain.chat.usecase.EndChatUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecase.MediaLimitChecker
import com.melvinia.beacon.internal.chat.domain.chat.usecase.SendAttachmentUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecase.SendChatMessageUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecase.SetEmailUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecase.UserSyncUseCase
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.RealtimeEventData
import com.melvinia.beacon.internal.chat.model.convertToChatEventUis
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.model.AttachmentError
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Reduces the chat screen's UserActions. The list rows come from the stored events, observed for
 * the screen's lifecycle; the state around them (Initial, Created, MissingEmail, Started,
 * Finished) follows the chat's fields and the stored chat status, so every change of either posts
 * the whole ChatUpdate again. One-off outcomes go out as ChatEffects.
 */
internal class ChatStore(
    private val datastore: BeaconDatastore,
    private val chatState: com.melvinia.beacon.internal.chat.common.ChatState,
    private val chatDatastore: ChatDatastore,
    private val chatLoader: ChatLoader,
    private val chatHistoryLoader: ChatHistoryLoader,
    private val chatStarter: ChatStarter,
    private val sendChatMessageUseCase: SendChatMessageUseCase,
    private val setEmailUseCase: SetEmailUseCase,
    private val sendAttachmentUseCase: SendAttachmentUseCase,
    private val mediaLimitChecker: MediaLimitChecker,
    private val chatMediaDownloader: ChatMediaDownloader,
    private val endChatUseCase: EndChatUseCase,
    private val clearChatData: ClearChatData,
    private val userSyncUseCase: UserSyncUseCase,
    private val eventRefreshChecker: EventRefreshChecker,
    private val pusherService: PusherService,
    private val realtimeEventHandler: RealtimeEventHandler,
    private val chatEventRepository: ChatEventRepository,
    private val chatIdGenerator: ChatIdGenerator,
    private val attachmentManager: AttachmentManager,
    private val chatErrorHandler: ChatErrorHandler,
    private val mapper: Mapper,
    private val strings: BeaconStrings,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    /**
     * Receives what escapes a coroutine here: the chat shows as failed, with Retry.
     */
    class ChatExceptionHandler(private val store: ChatStore) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
            store.postState(ChatUpdate.Failed(exception))
        }
    }

    private val scope = GlobalScope + ChatExceptionHandler(this)

    private val storedEvents by lazy { chatEventRepository.observeEvents() }

    private var observedOwner: LifecycleOwner? = null

    /**
     * Idle until the first load ends.
     */
    private var fields: ChatState = ChatState.Idle

    private var items: List<ChatItemUi> = emptyList()

    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is UserAction.LifecycleStart -> start(action.lifecycleOwner)
            is UserAction.SendMessage -> sendMessage(action.message)
            is UserAction.SaveEmail -> saveEmail(action.email)
            is UserAction.ResendFailedMessage -> resend(action.id)
            is UserAction.ResendFailedAttachment -> resend(action.id)
            is UserAction.SendSelectedAttachment -> sendAttachment(action.fileUri)
            is UserAction.OpenAttachment -> openAttachment(action.attachment)
            is UserAction.Close -> close()
            is UserAction.Back -> leave(ChatEffects.Back)
            is UserAction.Dismiss -> leave(ChatEffects.Done)
            is UserAction.Refresh -> refresh()
            is UserAction.Retry -> load()
            // The end-chat question was answered no, or nothing happened: the chat stays as it is.
            is UserAction.Cancel,
            is UserAction.Idle -> Unit
        }
    }

    /**
     * Follows the stored events and the realtime events for this owner's lifecycle, then loads.
     * A screen made again for a loaded chat (after a rotation) keeps what is loaded.
     */
    private fun start(owner: LifecycleOwner) {
        if (observedOwner !== owner) {
            observedOwner = owner
            storedEvents.observe(owner, Observer { events ->
                items = convertToChatEventUis(events, mapper)
                render()
            })
            realtimeEventHandler.chatEvents.observe(owner, Observer { onRealtimeEvent(it) })
        }
        if (fields == ChatState.Idle) load()
    }

    private fun render() {
        val update = when (val current = fields) {
            is ChatState.Finished -> ChatUpdate.Finished(current.reason, datastore.chatConfig.emailTranscriptEnabled)
            is ChatState.Started -> ChatUpdate.Started(items, current)
            is ChatState.Initial -> when {
                chatDatastore.chatState == Status.MISSING_EMAIL && !datastore.userHasEmail() ->
                    ChatUpdate.MissingEmail(items, current)
                chatState.isActive() -> ChatUpdate.Created(items, current)
                else -> ChatUpdate.Initial(items, current)
            }
            ChatState.Idle -> return
        }
        postState(update)
    }

    /**
     * An ended chat shows how it ended until the user leaves it. Otherwise a started chat from the
     * cache shows at once, and the loader then decides: a running chat is refreshed and
     * reconnected, a stale one ends, and without one a new chat begins with the help bot's
     * greeting.
     */
    private fun load() {
        scope.launch(uiContext) {
            postEvent(ChatEffects.Loading)
            if (chatDatastore.chatState == Status.ENDED) {
                fields = ChatState.Finished(chatDatastore.finishedReason)
            } else {
                val history = withContext(ioContext) { chatHistoryLoader.loadChatHistory() }
                if (history is ChatState.Started) {
                    fields = history
                    render()
                }
                fields = withContext(ioContext) {
                    val wasActive = chatState.isActive()
                    chatLoader.fetchChat().also {
                        if (!wasActive) helpBotSays(strings.chatbotDefaultGreeting)
                        if (chatState.isActive()) userSyncUseCase.syncUser(isHatchUiAvailable = true)
                    }
                }
            }
            render()
            postEvent(ChatEffects.Ready)
        }
    }

    /**
     * Once the chat runs, messages go straight to it. Before that they wait for the chat, and the
     * first one starts it.
     */
    private fun sendMessage(message: String) {
        if (message.isBlank()) return
        scope.launch(uiContext) {
            withContext(ioContext) {
                when {
                    chatState.hasStarted() -> sendChatMessageUseCase.sendMessage(message)
                    chatState.isActive() ->
                        sendChatMessageUseCase.sendMessage(message, ChatEventStatus.waitingChatCreation)
                    else -> {
                        sendChatMessageUseCase.sendMessage(message, ChatEventStatus.waitingChatCreation)
                        startChat()
                    }
                }
            }
            render()
        }
    }

    /**
     * A valid email is kept and the chat is started with it; otherwise the help bot asks again.
     */
    private fun saveEmail(email: String) {
        scope.launch(uiContext) {
            withContext(ioContext) {
                if (setEmailUseCase.setEmail(email.trim())) {
                    startChat()
                } else {
                    helpBotSays(strings.emailValidationMessage)
                }
            }
            render()
        }
    }

    /**
     * Without an email the help bot asks for one, once. A started chat is joined on realtime. A
     * chat that could not be created leaves the messages waiting for the next try.
     */
    private suspend fun startChat() {
        val wasMissingEmail = chatDatastore.chatState == Status.MISSING_EMAIL
        try {
            chatStarter.startChat()
        } catch (e: Throwable) {
            chatErrorHandler.handleError(e)
            postEvent(ChatEffects.Error)
            return
        }
        if (chatDatastore.chatState == Status.MISSING_EMAIL) {
            if (!wasMissingEmail) helpBotSays(strings.chatbotEmailPrompt)
        } else {
            helpBotSays(strings.chatbotThankYouMessage)
            pusherService.connect()
        }
    }

    /**
     * Messages and attachments are sent again the same way; a new failure marks the event failed
     * again.
     */
    private fun resend(eventId: String) {
        scope.launch(ioContext) {
            try {
                chatEventRepository.resendEvent(eventId)
            } catch (e: Throwable) {
                chatErrorHandler.handleError(e)
            }
        }
    }

    /**
     * The picked file is checked and copied first; a file that is too large or of a refused type
     * shows why. Past the media limit nothing is sent (ChatEffects.Cleared).
     */
    private fun sendAttachment(fileUri: Uri) {
        scope.launch(uiContext) {
            try {
                val effect = withContext(ioContext) {
                    mediaLimitChecker.checkMediaLimit(items) {
                        val attachment = attachmentManager.resolveLocalCopy(fileUri)
                        sendAttachmentUseCase.sendAttachment(attachment.getOriginalUriAsUri(), attachment.data)
                        ViewEvent.NoOpEvent
                    }
                }
                postEvent(effect)
            } catch (e: AttachmentError) {
                postState(ChatUpdate.Failed(e))
            }
        }
    }

    /**
     * A failed download stays in the chat: it shows as an error rather than leaving the screen.
     */
    private fun openAttachment(attachment: ChatMediaUi) {
        scope.launch(uiContext) {
            val effect = withContext(ioContext) { chatMediaDownloader.resolveMediaUri(attachment) }
            postEvent(if (effect == ChatEffects.Back) ChatEffects.Error else effect)
        }
    }

    /**
     * Ends a running chat here and on the server. A chat that never started has nothing to end,
     * so the screen just closes.
     */
    private fun close() {
        if (!chatState.isActive()) {
            postEvent(ChatEffects.Back)
            return
        }
        scope.launch(uiContext) {
            withContext(ioContext) {
                endChatUseCase.endChat()
                pusherService.disconnect()
            }
            fields = ChatState.Finished(chatDatastore.finishedReason)
            render()
        }
    }

    /**
     * Leaving keeps a running chat going in the background; leaving an ended chat wipes it, so the
     * next chat starts clean.
     */
    private fun leave(effect: ChatEffects) {
        scope.launch(uiContext) {
            withContext(ioContext) {
                if (fields is ChatState.Finished) {
                    clearChatData.clearChatData()
                } else if (chatState.isActive()) {
                    userSyncUseCase.syncUser(isHatchUiAvailable = false)
                }
            }
            postEvent(effect)
        }
    }

    private fun refresh() {
        scope.launch(uiContext) {
            withContext(ioContext) {
                if (chatState.isActive()) {
                    try {
                        eventRefreshChecker.refreshIfNeeded()
                    } catch (e: Throwable) {
                        chatErrorHandler.handleError(e)
                    }
                }
            }
            postEvent(ChatEffects.Refreshed)
        }
    }

    /**
     * The last realtime event is also handed to a new screen, so one that no longer matches the
     * stored status (a chat since wiped) is left alone.
     */
    private fun onRealtimeEvent(event: RealtimeEventData) {
        when (event) {
            is RealtimeEventData.AgentJoined -> if (chatState.isAssigned()) {
                val agent = mapper.mapToUi(mapper.mapToDb(event.agent))
                fields = ChatState.Started(datastore.contactFormOptions.allowAttachments, agent)
                render()
                postEvent(ChatEffects.AgentAssigned(agent))
                scope.launch(ioContext) { userSyncUseCase.syncUser(isHatchUiAvailable = true) }
            }
            is RealtimeEventData.EndChat -> if (chatDatastore.chatState == Status.ENDED) {
                fields = ChatState.Finished(event.reason)
                render()
                scope.launch(ioContext) { pusherService.disconnect() }
            }
            else -> Unit
        }
    }

    /**
     * Adds a help-bot message that lives on this device only.
     */
    private fun helpBotSays(message: String) {
        chatEventRepository.saveEvent(
            ChatEventApi(
                id = chatIdGenerator.generateId(),
                type = ChatEventType.message,
                body = message,
                author = mapper.mapToApi(UserPresets.createHelpBotUser())
            ),
            ChatEventStatus.localOnly
        )
    }
}
