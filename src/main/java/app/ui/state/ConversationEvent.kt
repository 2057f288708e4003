package app.ui.state

import app.chat.contract.Action
import com.melvinia.beacon.internal.ui.model.BeaconAttachment

internal sealed class ConversationEvent : Action {
    /**
     * Downloads the attachment of this conversation and opens it.
     */
    data class AttachmentClick(
        val conversationId: String,
        val attachment: BeaconAttachment
    ) : ConversationEvent()
}
