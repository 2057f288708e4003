/*
 * Checks a submitted contact form against the form's options and the stored contact data, and if
 * it passes, sends it as a new conversation, returning the ViewState the screen renders.
 * submitForm is the entry point. validateForm and getMissingFields build a FieldValidation, which
 * either comes back as an Invalid state or lets submission go ahead. On success the order is
 * fixed: save name and email to the datastore, upload attachments and put the returned strings
 * into the request, then call createConversation. The draft and attachment cache are cleared only
 * when that call returns Success, and thrown errors are turned into error states.
 */
package com.melvinia.beacon.internal.ui.domain.message

import app.chat.contract.ViewState
import app.ui.state.AttachmentResult
import app.ui.state.ContactFormRequests
import app.ui.state.CustomFieldsState
import app.ui.state.FieldValidation
import app.ui.state.FormFieldValues
import attachment.repo.AttachmentException
import attachment.repo.AttachmentUploader
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.extensions.isValidEmail
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue

internal class ContactFormSubmitter(
    private val datastore: BeaconDatastore,
    private val createConversation: CreateConversation,
    private val attachmentUploader: AttachmentUploader,
    private val attachmentHelper: AttachmentManager
) {

    private data class FormValidationResult(
        val isValid: Boolean,
        val missingFields: FieldValidation
    )

    private fun validateForm(
        form: BeaconContactForm,
        formFieldValues: FormFieldValues
    ): FormValidationResult {
        /**
         * Name counts as missing only when no name is stored, the form shows a name field and the
         * typed one is blank. Email is checked only for visitors, and subject only when the form
         * shows it.
         */
        val customFields = getMissingFields(formFieldValues.fields)
        val missingName =
            datastore.name.isEmpty() && form.showName && formFieldValues.name.isBlank()
        val missingSubject = form.showSubject && formFieldValues.subject.isBlank()
        val missingMessage = formFieldValues.message.isBlank()
        val invalidEmail = datastore.isVisitor && !formFieldValues.email.isValidEmail()

        val missingFields = FieldValidation(
            isNameMissing = missingName,
            isSubjectMissing = missingSubject,
            isMessageMissing = missingMessage,
            isEmailInvalid = invalidEmail,
            missingCustomFields = customFields
        )
        val isValid = missingFields.isValid()

        return FormValidationResult(
            isValid = isValid,
            missingFields = missingFields
        )
    }

    // Required custom fields that have no value filled in
    private fun getMissingFields(
        customFields: Map<BeaconCustomField, BeaconCustomFieldValue>
    ): List<BeaconCustomField> = customFields
        .filterNot { (key, value) ->
            (value != emptyCustomFieldValue() && value.value.isNotBlank()) || !key.required
        }
        .keys
        .toList()

    /**
     * Called only after a Success result, so an invalid or failed submission leaves the saved
     * draft and cached attachments in place.
     */
    private fun clearDraft() {
        datastore.clearContactFormDraft()
        attachmentHelper.clearCache()
    }

    /**
     * Visitors may have both email and name saved, while other users only ever get the name
     * written. The flags come from validation, so a name flagged missing or an email flagged
     * invalid is not stored.
     */
    private fun persistContactDetails(
        email: String,
        name: String,
        shouldPersistEmail: Boolean,
        shouldPersistName: Boolean
    ) {
        if (datastore.isVisitor) {
            if (shouldPersistEmail) {
                datastore.email = email
            }

            if (shouldPersistName) {
                datastore.name = name
            }
        } else {
            if (shouldPersistName) {
                datastore.name = name
            }
        }
    }

    suspend fun submitForm(
        request: ContactFormRequests.Submit,
        attachments: List<AttachmentResult>
    ): ViewState {
        val formValidationResult = validateForm(
            form = datastore.contactFormOptions,
            formFieldValues = request.fieldValues
        )

        if (formValidationResult.isValid) {
            return try {
                persistContactDetails(
                    email = request.fieldValues.email,
                    name = when (datastore.name.isNotEmpty()) {
                        true -> datastore.name
                        else -> request.fieldValues.name
                    },
                    shouldPersistName = !formValidationResult.missingFields.isNameMissing,
                    shouldPersistEmail = !formValidationResult.missingFields.isEmailInvalid
                )

                // Upload attachments
                request.fieldValues.attachments = uploadAttachments(attachments)

                // The result from createConversation is returned as-is, whether it signals success
                // or not.
                val result = createConversation.invoke(request)
                if (result == CustomFieldsState.Success)
                    clearDraft()
                return result
            } catch (exception: Throwable) {
                // An AttachmentException becomes AttachmentError carrying the failing attachment's
                // id. Anything else thrown by saving, uploading or creating the conversation
                // becomes Failure.
                when (exception) {
                    is AttachmentException -> CustomFieldsState.AttachmentError(exception.attachment.id)
                    else -> CustomFieldsState.Failure(exception)
                }
            }
        } else {
            // An invalid form returns before anything is saved or uploaded.
            return CustomFieldsState.Invalid(formValidationResult.missingFields)
        }
    }

    /**
     * Declares AttachmentException for Java callers and passes the list straight to the uploader.
     */
    @Throws(AttachmentException::class)
    suspend fun uploadAttachments(attachments: List<AttachmentResult>): List<String> {
        return attachmentUploader.uploadAttachments(attachments)
    }
}
