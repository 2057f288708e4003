package com.melvinia.beacon.internal.ui.domain.conversation.reply

import app.chat.contract.ViewState
import app.ui.state.AttachmentResult

internal sealed class ComposeReplyState : ViewState {
    data class DraftLoaded(val message: String) : ComposeReplyState()

    data class Attachments(val attachments: List<AttachmentResult>) : ComposeReplyState()

    /**
     * A picked file was refused or could not be copied; a null message means no particular reason
     * is known.
     */
    data class AttachmentRejected(val message: String?) : ComposeReplyState()

    object MessageMissing : ComposeReplyState()

    /**
     * The upload of this attachment failed, so the reply was not sent.
     */
    data class AttachmentFailed(val attachment: AttachmentResult) : ComposeReplyState()

    object ReplySent : ComposeReplyState()
}
