package app.ui.state

import app.chat.contract.ViewState
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

/**
 * States of the send-message screen: the loaded form, the attachments picked, and the outcome of a
 * submit.
 */
internal sealed class CustomFieldsState : ViewState {

    /**
     * preFilledValues are the custom field values given through Beacon.addPreFilledForm, keyed by
     * field id; formData holds the values to start the form with (saved draft, else pre-filled).
     * askName and askEmail tell whether the user still has to give a name or an email.
     */
    class CustomFieldsLoaded(
        private val config: BeaconContactForm,
        private val customFields: List<BeaconCustomField>,
        private val validation: FieldValidation,
        private val preFilledValues: Map<Int, String>,
        private val formData: FormFieldValues,
        private val attachments: List<AttachmentResult>,
        private val askName: Boolean,
        private val askEmail: Boolean
    ) : CustomFieldsState() {
        fun config() = config
        fun customFields() = customFields
        fun validation() = validation
        fun preFilledValues() = preFilledValues
        fun formData() = formData
        fun attachments() = attachments
        fun askName() = askName
        fun askEmail() = askEmail

        fun withValidation(validation: FieldValidation) = CustomFieldsLoaded(
            config, customFields, validation, preFilledValues, formData, attachments, askName, askEmail
        )
    }

    data class Attachments(val attachments: List<AttachmentResult>) : CustomFieldsState()

    /**
     * A picked file was refused or could not be copied; a null message means no particular reason
     * is known.
     */
    data class AttachmentRejected(val message: String?) : CustomFieldsState()

    object Success : CustomFieldsState()

    data class Invalid(val validation: FieldValidation) : CustomFieldsState()

    data class Failure(val throwable: Throwable) : CustomFieldsState()

    /**
     * The upload of the attachment with this id failed, so nothing was sent.
     */
    data class AttachmentError(val id: String) : CustomFieldsState()
}
