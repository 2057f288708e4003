package app.ui.state

import android.net.Uri
import app.chat.contract.Action

/**
 * What the send-message screen asks its store to do.
 */
internal sealed class ContactFormRequests : Action {
    /**
     * Loads the contact form: its options, custom fields, pre-filled values and saved draft.
     */
    object Load : ContactFormRequests()

    data class Submit(val fieldValues: FormFieldValues) : ContactFormRequests()

    data class AddAttachment(val uri: Uri) : ContactFormRequests()

    data class RemoveAttachment(val attachment: AttachmentResult) : ContactFormRequests()

    /**
     * Keeps what was typed as the contact form draft, or clears the draft when nothing was.
     */
    data class SaveDraft(val fieldValues: FormFieldValues) : ContactFormRequests()
}
