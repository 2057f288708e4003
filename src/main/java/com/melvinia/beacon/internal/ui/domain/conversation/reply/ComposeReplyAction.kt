/*
 * Actions the compose-reply screen dispatches to its store: loading the draft, adding or removing
 * a picked attachment, sending, and saving or discarding the draft. Every action that touches a
 * draft or a reply carries the conversation id.
 */
package com.melvinia.beacon.internal.ui.domain.conversation.reply

import android.net.Uri
import app.chat.contract.Action
import app.ui.state.AttachmentResult

internal sealed class ComposeReplyAction : Action {
    /**
     * Shows the reply draft saved for the conversation, if any.
     */
    data class Load(val conversationId: String) : ComposeReplyAction()

    data class AddAttachment(val uri: Uri) : ComposeReplyAction()

    data class RemoveAttachment(val attachment: AttachmentResult) : ComposeReplyAction()

    data class Send(val conversationId: String, val message: String) : ComposeReplyAction()

    data class SaveDraft(val conversationId: String, val message: String) : ComposeReplyAction()

    data class DiscardDraft(val conversationId: String) : ComposeReplyAction()
}
