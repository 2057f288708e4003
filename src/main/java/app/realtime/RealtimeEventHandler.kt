/*
 * Dispatches each parsed realtime event. Agent join, leave and end-chat events update the stored
 * chat and add status lines through lineItemSender. New and edited messages are fetched through
 * their handlers, and typing signals switch the indicator unless they come from a note. Only join
 * and end-chat events reach chatEvents, so the chat screen observes just those two.
 */
package app.realtime

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.chat.events.ChatEventHandler
import app.chat.events.EventForwarder
import app.chat.repository.ChatDatastore
import app.chat.repository.ChatRepository
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.common.ChatState
import com.melvinia.beacon.internal.chat.common.ChatState.ChatStateReason
import com.melvinia.beacon.internal.chat.domain.chat.usecase.LineItemSender
import com.melvinia.beacon.internal.chat.domain.chat.usecase.TypingIndicatorUseCase
import com.melvinia.beacon.internal.chat.model.RealtimeEventData
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Acts on the realtime events of the current chat, on the listener's thread: stores what the agent
 * does and posts the events the chat screen must follow (an agent joined, the chat ended) to
 * chatEvents. Events of another chat are dropped.
 */
internal class RealtimeEventHandler(
    private val parser: RealtimeEventParser,
    private val chatDatastore: ChatDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val chatEventHandler: ChatEventHandler,
    private val eventForwarder: EventForwarder,
    private val typingIndicatorUseCase: TypingIndicatorUseCase,
    private val lineItemSender: LineItemSender,
    private val strings: BeaconStrings,
    private val chatErrorHandler: ChatErrorHandler
) {
    /**
     * Written only with postValue, since handle runs off the main thread; two posts made before
     * the main thread runs leave observers only the last one.
     */
    private val chatEventsLive = MutableLiveData<RealtimeEventData>()

    val chatEvents: LiveData<RealtimeEventData> get() = chatEventsLive

    /**
     * Empty when no agent is stored or the stored agent has no display name.
     */
    private fun agentName(): String = chatRepository.getAgent()?.displayName.orEmpty()

    fun handle(eventName: String, eventData: String) {
        // Unreadable or unknown events come back as ParsingError or Unsupported and are only
        // logged.
        when (val event = parser.parse(eventName, eventData)) {
            is RealtimeEventData.AgentJoined -> onAgentJoined(event)
            is RealtimeEventData.AgentLeft -> onAgentLeft(event)
            is RealtimeEventData.AddMessage -> onMessage(event.chatId) { chatEventHandler.handleEvent(event.eventId) }
            is RealtimeEventData.UpdateMessage -> onMessage(event.chatId) { eventForwarder.forwardEvent(event.eventId) }
            is RealtimeEventData.EndChat -> onEndChat(event)
            is RealtimeEventData.AgentTyping -> if (!event.isNote) typingIndicatorUseCase.setTyping(true)
            is RealtimeEventData.AgentTypingStopped -> if (!event.isNote) typingIndicatorUseCase.setTyping(false)
            // The idle prompt is added without checking which chat the event belongs to.
            RealtimeEventData.InactivityCustomer -> lineItemSender.addLineItem(strings.chatbotIdlePromptMessage)
            RealtimeEventData.ParsingError -> Timber.w("Could not read realtime event $eventName")
            RealtimeEventData.Unsupported -> Timber.d("Ignoring realtime event $eventName")
        }
    }

    /**
     * The agent and the chat state are stored before the post, so observers get the event only
     * after both are done.
     */
    private fun onAgentJoined(event: RealtimeEventData.AgentJoined) {
        chatRepository.saveAgent(event.agent)
        chatState.onAgentAssigned()
        lineItemSender.addLineItem(strings.agentConnectedMessage(event.agent.displayName.orEmpty()))
        chatEventsLive.postValue(event)
    }

    private fun onAgentLeft(event: RealtimeEventData.AgentLeft) {
        // A leave in another chat has no effect.
        if (chatDatastore.isCurrentChat(event.chatId)) {
            lineItemSender.addLineItem(strings.agentDisconnectedMessage(agentName()))
        }
    }

    /**
     * The event is fetched from the server (an edited one again, over the stored one); a failed
     * fetch is logged and the next refresh brings a new one.
     */
    private fun onMessage(chatId: String, handle: suspend () -> Unit) {
        // The fetch blocks the listener thread. Any exception, cancellation included, goes to the
        // error handler instead of escaping to the listener.
        if (chatDatastore.isCurrentChat(chatId)) {
            try {
                runBlocking { handle() }
            } catch (e: Throwable) {
                chatErrorHandler.handleError(e)
            }
        }
    }

    private fun onEndChat(event: RealtimeEventData.EndChat) {
        if (chatDatastore.isCurrentChat(event.chatId)) {
            // Typing is cleared first, so no indicator stays on after the chat ends.
            typingIndicatorUseCase.setTyping(false)
            // Only an agent-ended chat gets a line; any other reason just ends the state and posts
            // the event.
            if (event.reason == ChatStateReason.AGENT_END_CHAT) {
                lineItemSender.addLineItem(strings.agentEndedMessage(agentName()))
            }
            chatState.endChat(event.reason)
            chatEventsLive.postValue(event)
        }
    }
}
