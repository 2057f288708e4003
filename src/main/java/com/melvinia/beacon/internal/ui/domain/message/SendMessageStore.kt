package com.melvinia.beacon.internal.ui.domain.message

import android.net.Uri
import app.chat.contract.Action
import app.chat.contract.BaseStore
import app.chat.contract.ViewState
import app.data.store.BeaconRepository
import app.ui.state.AttachmentResult
import app.ui.state.ContactFormRequests
import app.ui.state.CustomFieldsState
import app.ui.state.FieldValidation
import app.ui.state.FormFieldValues
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.model.PreFilledForm
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Store of the send-message screen: loads the contact form, keeps the picked attachments and the
 * draft, and submits the form through ContactFormSubmitter.
 */
internal class SendMessageStore(
    private val repository: BeaconRepository,
    private val datastore: BeaconDatastore,
    private val contactFormSubmitter: ContactFormSubmitter,
    private val attachmentManager: AttachmentManager,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    private val scope = GlobalScope + CoroutineExceptionHandler { _, exception ->
        Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
        postState(ViewState.ErrorState(exception))
    }

    /**
     * Kept here only: the draft holds the typed values, not the attachments.
     */
    private val attachments = mutableListOf<AttachmentResult>()

    /**
     * Once the message is sent, loading the form again shows the sent state instead.
     */
    private var messageSent = false

    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is ContactFormRequests.Load -> loadForm()
            is ContactFormRequests.Submit -> submit(action)
            is ContactFormRequests.AddAttachment -> addAttachment(action.uri)
            is ContactFormRequests.RemoveAttachment -> removeAttachment(action.attachment)
            is ContactFormRequests.SaveDraft -> saveDraft(action.fieldValues)
        }
    }

    private fun loadForm() {
        if (messageSent) {
            postState(CustomFieldsState.Success)
            return
        }
        scope.launch(uiContext) {
            postState(ViewState.LoadingState)
            // A failed load reaches the scope's handler, which posts an ErrorState.
            val customFields = withContext(ioContext) { repository.getCustomFields() }
            val preFilledForm = datastore.preFilledForm
            postState(
                CustomFieldsState.CustomFieldsLoaded(
                    config = datastore.contactFormOptions,
                    customFields = customFields,
                    validation = FieldValidation(),
                    preFilledValues = preFilledForm.customFieldValues,
                    formData = startValues(datastore.contactFormDraft, preFilledForm, customFields),
                    attachments = attachments.toList(),
                    askName = datastore.name.isEmpty(),
                    askEmail = !datastore.userHasEmail()
                )
            )
        }
    }

    /**
     * Text fields start with the draft and fall back to the pre-filled form; custom fields take
     * the draft here, as the custom fields view itself puts pre-filled values first. A user who
     * already has an email keeps it.
     */
    private fun startValues(
        draft: PreFilledForm,
        preFilledForm: PreFilledForm,
        customFields: List<BeaconCustomField>
    ) = FormFieldValues(
        name = draftOrPreFilled(draft.name, preFilledForm.name),
        subject = draftOrPreFilled(draft.subject, preFilledForm.subject),
        message = draftOrPreFilled(draft.message, preFilledForm.message),
        email = if (datastore.userHasEmail()) datastore.email else draftOrPreFilled(draft.email, preFilledForm.email),
        fields = customFields
            .mapNotNull { field ->
                draft.customFieldValues[field.id]?.let { field to BeaconCustomFieldValue(field.id, it) }
            }
            .toMap(),
        attachments = emptyList()
    )

    private fun draftOrPreFilled(draft: String?, preFilled: String?): String =
        if (draft.isNullOrBlank()) preFilled.orEmpty() else draft

    private fun submit(request: ContactFormRequests.Submit) {
        scope.launch(uiContext) {
            postState(ViewState.LoadingState)
            val result = withContext(ioContext) {
                contactFormSubmitter.submitForm(request, attachments.toList())
            }
            if (result == CustomFieldsState.Success) {
                messageSent = true
                attachments.clear()
            }
            postState(result)
        }
    }

    private fun addAttachment(uri: Uri) {
        scope.launch(uiContext) {
            try {
                val attachment = withContext(ioContext) { attachmentManager.resolveLocalCopy(uri) }
                attachments.add(attachment)
                postState(CustomFieldsState.Attachments(attachments.toList()))
            } catch (e: AttachmentError) {
                postState(CustomFieldsState.AttachmentRejected(e.message))
            }
        }
    }

    private fun removeAttachment(attachment: AttachmentResult) {
        attachments.remove(attachment)
        postState(CustomFieldsState.Attachments(attachments.toList()))
    }

    /**
     * A form left with any text is kept as the contact form draft; one left without text clears
     * it. Nothing is kept once the message is sent.
     */
    private fun saveDraft(fieldValues: FormFieldValues) {
        if (messageSent) return
        val hasContent = listOf(fieldValues.name, fieldValues.email, fieldValues.subject, fieldValues.message)
            .any { it.isNotBlank() }
        if (hasContent) {
            datastore.contactFormDraft = PreFilledForm(
                name = fieldValues.name,
                subject = fieldValues.subject,
                message = fieldValues.message,
                customFieldValues = fieldValues.getFieldValuesById(),
                email = fieldValues.email
            )
        } else {
            datastore.clearContactFormDraft()
        }
    }
}
