/*
 * Keeps the list of picked attachments, which AddAttachment and RemoveAttachment change and which
 * is posted back as a fresh copy each time. Send checks the text first. A coroutine then uploads
 * the current attachments and sends the reply on ioContext, and the draft and list are cleared
 * only after that succeeds. Draft load, save and delete go straight to the draft store inside
 * reduce. Failures split three ways: a refused pick, a failed upload, and anything else, which the
 * scope's handler reports.
 */
package com.melvinia.beacon.internal.ui.domain.conversation.reply

import android.net.Uri
import app.chat.contract.Action
import app.chat.contract.BaseStore
import app.chat.contract.ViewState
import app.data.store.DraftStore
import app.ui.state.AttachmentResult
import attachment.repo.AttachmentException
import attachment.repo.AttachmentUploader
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.model.AttachmentError
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Store of the compose-reply screen: keeps the picked attachments, sends the reply with them, and
 * keeps or drops the conversation's reply draft.
 */
internal class ComposeReplyStore(
    private val apiClient: BeaconUiApi,
    private val attachmentUploader: AttachmentUploader,
    private val attachmentManager: AttachmentManager,
    private val draftStore: DraftStore,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    /**
     * Catches whatever escapes a launched coroutine and reports it as ErrorState. This covers a
     * failed sendReply call and any error other than AttachmentError while resolving a pick.
     */
    private val scope = GlobalScope + CoroutineExceptionHandler { _, exception ->
        Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
        postState(ViewState.ErrorState(exception))
    }

    /**
     * Every post sends a toList copy, so a state already handed out does not change with later
     * edits.
     */
    private val attachments = mutableListOf<AttachmentResult>()

    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is ComposeReplyAction.Load -> postState(ComposeReplyState.DraftLoaded(draftStore.getDraft(action.conversationId)))
            is ComposeReplyAction.AddAttachment -> addAttachment(action.uri)
            is ComposeReplyAction.RemoveAttachment -> removeAttachment(action.attachment)
            is ComposeReplyAction.Send -> sendReply(action.conversationId, action.message)
            // Drafts are plain text, so attachments are not kept with them.
            is ComposeReplyAction.SaveDraft -> draftStore.saveDraft(action.conversationId, action.message)
            is ComposeReplyAction.DiscardDraft -> draftStore.deleteDraft(action.conversationId)
        }
    }

    private fun addAttachment(uri: Uri) {
        scope.launch(uiContext) {
            try {
                // The file is copied on ioContext; the list changes only back on uiContext, and
                // only after the copy succeeds.
                val attachment = withContext(ioContext) { attachmentManager.resolveLocalCopy(uri) }
                attachments.add(attachment)
                postState(ComposeReplyState.Attachments(attachments.toList()))
            } catch (e: AttachmentError) {
                postState(ComposeReplyState.AttachmentRejected(e.message))
            }
        }
    }

    private fun removeAttachment(attachment: AttachmentResult) {
        // Removing an item that is not in the list changes nothing, but the list is still posted.
        attachments.remove(attachment)
        postState(ComposeReplyState.Attachments(attachments.toList()))
    }

    /**
     * Uploads the attachments first; the first one that fails stops the send. Once the reply is
     * sent its draft is deleted. Any other failure reaches the scope's handler (an ErrorState).
     */
    private fun sendReply(conversationId: String, message: String) {
        // A blank message stops here, before any upload and before LoadingState.
        if (message.isBlank()) {
            postState(ComposeReplyState.MessageMissing)
            return
        }
        scope.launch(uiContext) {
            postState(ViewState.LoadingState)
            try {
                withContext(ioContext) {
                    // Uploads a snapshot, so changes to the list during the send do not alter what
                    // is uploaded.
                    val attachmentIds = attachmentUploader.uploadAttachments(attachments.toList())
                    apiClient.sendReply(conversationId, message, attachmentIds)
                }
                // Skipped when the upload or the send throws, so the draft and the attachments
                // survive a failed send.
                draftStore.deleteDraft(conversationId)
                attachments.clear()
                postState(ComposeReplyState.ReplySent)
            } catch (e: AttachmentException) {
                postState(ComposeReplyState.AttachmentFailed(e.attachment))
            }
        }
    }
}
