package com.melvinia.beacon.internal.ui.domain.conversation

import app.chat.contract.Action
import app.chat.contract.BaseStore
import app.chat.contract.ViewState
import app.data.store.BeaconRepository
import app.data.store.DraftStore
import app.ui.state.ConversationEvent
import app.ui.state.ConversationState
import app.ui.state.ConversationUpdate
import app.ui.state.ThreadAction
import attachment.repo.download.BeaconAttachmentDownloader
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import com.melvinia.beacon.internal.ui.model.BeaconConversationThread
import com.melvinia.beacon.internal.ui.model.BeaconConversationUI
import com.melvinia.beacon.internal.ui.model.BeaconPreviousMessageCreatedBy
import com.melvinia.beacon.internal.ui.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.ui.model.BeaconThreadUI
import java.io.FileNotFoundException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Store of the conversation screen: loads the conversation and further pages of its threads, and
 * downloads an attachment the user taps so the screen can open it.
 */
internal class ConversationStore(
    private val repository: BeaconRepository,
    private val draftStore: DraftStore,
    private val attachmentDownloader: BeaconAttachmentDownloader,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is ThreadAction.Load -> loadConversation(action.conversationId)
            is ThreadAction.ThreadClicked -> loadMoreThreads(action.conversationId, action.page)
            is ConversationEvent.AttachmentClick -> downloadAttachment(action.conversationId, action.attachment)
        }
    }

    private fun loadConversation(conversationId: String) {
        GlobalScope.launch(uiContext) {
            postState(ViewState.LoadingState)
            try {
                val conversation = withContext(ioContext) { repository.getConversation(conversationId) }
                postState(
                    ConversationState.Loaded(
                        BeaconConversationUI(
                            subject = conversation.subject.orEmpty(),
                            hasMoreThreads = conversation.threads.paging.hasMore(),
                            threads = conversation.threads.items.map { toThreadUI(it) },
                            hasDraft = draftStore.hasDraft(conversationId)
                        )
                    )
                )
            } catch (e: Throwable) {
                postState(ConversationState.LoadFailed(e))
            }
        }
    }

    /**
     * ReadyState makes the screen show its loading-more row; a failed page is posted as a
     * FatalErrorState, which the screen treats as a failed page load only.
     */
    private fun loadMoreThreads(conversationId: String, page: Int) {
        postState(ViewState.ReadyState)
        GlobalScope.launch(uiContext) {
            try {
                val threads = withContext(ioContext) { repository.getConversationThreads(conversationId, page) }
                postState(ConversationState.MoreLoaded(threads.items.map { toThreadUI(it) }, threads.paging.hasMore()))
            } catch (e: Throwable) {
                postState(ViewState.FatalErrorState(e))
            }
        }
    }

    /**
     * Tells the screen the download started, then hands it the downloaded file. The screen's
     * AttachmentClicked answer sends AttachmentClick again, so that state is never posted here.
     */
    private fun downloadAttachment(conversationId: String, attachment: BeaconAttachment) {
        postState(ConversationUpdate.AttachmentSave(attachment))
        GlobalScope.launch(uiContext) {
            try {
                val file = withContext(ioContext) { attachmentDownloader.downloadAttachment(conversationId, attachment) }
                    ?: throw FileNotFoundException(attachment.filename)
                postState(ConversationUpdate.AttachmentDownloaded(file))
            } catch (e: Throwable) {
                postState(ConversationUpdate.ErrorOccured(e))
            }
        }
    }

    private fun toThreadUI(thread: BeaconConversationThread) = BeaconThreadUI(
        author = toAuthor(thread.createdBy),
        createdAt = thread.createdAt,
        body = thread.body.orEmpty(),
        attachments = thread.attachments.orEmpty()
    )

    /**
     * Threads the user wrote are Self; anyone else is shown with name and avatar.
     */
    private fun toAuthor(createdBy: BeaconPreviousMessageCreatedBy?): BeaconThreadAuthor = when {
        createdBy == null -> BeaconThreadAuthor.Unknown
        createdBy.isSelf() -> BeaconThreadAuthor.Self
        else -> BeaconThreadAuthor.Customer(createdBy.name, createdBy.initials.orEmpty(), createdBy.image)
    }
}
