/*
 * Updates in the life of a conversation attachment. It is clicked, then downloading, then
 * downloaded to a local File, or an error occurs along the way.
 */
package app.ui.state

import app.chat.contract.ViewState
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import java.io.File

internal sealed class ConversationUpdate : ViewState {
    data class AttachmentClicked(
        val conversationId: String,
        val clickedAttachment: BeaconAttachment
    ) : ConversationUpdate()

    /**
     * The attachment is being downloaded.
     */
    data class AttachmentSave(val beaconAttachment: BeaconAttachment) : ConversationUpdate()

    /**
     * file is the local copy, which is ready to open.
     */
    data class AttachmentDownloaded(val file: File) : ConversationUpdate()

    data class ErrorOccured(val throwable: Throwable) : ConversationUpdate()
}
