/*
 * Drives the contact form from a store view model. onCreate dispatches Load, renderState routes
 * each posted state to a show method, and clicks, picks and pauses dispatch Submit, AddAttachment,
 * RemoveAttachment and SaveDraft. loadedForm is the shared state behind most decisions: which
 * inputs are read, whether pausing saves a draft, and whether an error replaces the form or only
 * shows a snackbar. attachments mirrors the last rendered list so a failed upload id can be turned
 * back into a file name.
 */
package com.melvinia.beacon.internal.ui.domain.message

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.chat.contract.ArticleViewModel
import app.chat.contract.ViewEvent
import app.chat.contract.ViewState
import app.ui.state.AttachmentResult
import app.ui.state.ContactFormRequests
import app.ui.state.CustomFieldsState
import app.ui.state.FieldValidation
import app.ui.state.FormFieldValues
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.ui.common.widget.customfields.BeaconFormCustomFieldsView
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

/**
 * The contact form: name and email when they are still needed, subject, message, custom fields
 * and attachments. Leaving with text keeps it as a draft; after sending it shows that the message
 * was sent.
 */
internal class BeaconSendMessageActivity : BeaconBaseActivity() {

    /**
     * Resolved on first use under the "send_message" qualifier; getViewModel hands this same
     * instance to the base class.
     */
    private val storeViewModel by lazy { getViewModel<ArticleViewModel>(named("send_message")) }

    /**
     * All views are looked up lazily and must not be read before setContentView has run in
     * onCreate.
     */
    private val formView by lazy { findViewById<View>(R.id.sendMessageForm) }
    private val nameLayout by lazy { findViewById<TextInputLayout>(R.id.sendMessageNameLayout) }
    private val nameInput by lazy { findViewById<EditText>(R.id.sendMessageName) }
    private val emailLayout by lazy { findViewById<TextInputLayout>(R.id.sendMessageEmailLayout) }
    private val emailInput by lazy { findViewById<EditText>(R.id.sendMessageEmail) }
    private val subjectLayout by lazy { findViewById<TextInputLayout>(R.id.sendMessageSubjectLayout) }
    private val subjectInput by lazy { findViewById<EditText>(R.id.sendMessageSubject) }
    private val messageLayout by lazy { findViewById<TextInputLayout>(R.id.sendMessageMessageLayout) }
    private val messageInput by lazy { findViewById<EditText>(R.id.sendMessageMessage) }
    private val customFieldsView by lazy { findViewById<BeaconFormCustomFieldsView>(R.id.sendMessageCustomFields) }
    private val attachmentsTitle by lazy { findViewById<TextView>(R.id.sendMessageAttachmentsTitle) }
    private val attachmentsContainer by lazy { findViewById<LinearLayout>(R.id.sendMessageAttachments) }
    private val attachButton by lazy { findViewById<Button>(R.id.sendMessageAttachButton) }
    private val sendButton by lazy { findViewById<Button>(R.id.sendMessageSendButton) }
    private val loadingView by lazy { findViewById<ProgressBar>(R.id.sendMessageLoading) }
    private val successView by lazy { findViewById<View>(R.id.sendMessageSuccess) }
    private val successTitle by lazy { findViewById<TextView>(R.id.sendMessageSuccessTitle) }
    private val successText by lazy { findViewById<TextView>(R.id.sendMessageSuccessText) }
    private val errorView by lazy { findViewById<BeaconErrorView>(R.id.sendMessageErrorView) }

    /**
     * The form as last loaded; null until it loads.
     */
    private var loadedForm: CustomFieldsState.CustomFieldsLoaded? = null

    /**
     * The attachments last shown, so a failed upload can be named.
     */
    private var attachments: List<AttachmentResult> = emptyList()

    override fun getViewModel(): ArticleViewModel = storeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_send_message)
        if (navigationHandler.isUpEnabled(this)) setupFullToolbar() else initToolbar()
        // Listeners only dispatch on click, so they can be set before the form has loaded.
        setupClickListeners()
        // Also runs on recreation: the draft saved when pausing refills the form, custom fields
        // included.
        storeViewModel.dispatch(ContactFormRequests.Load)
    }

    /**
     * Sets labels and colours only; field values come later from showForm.
     */
    override fun initViews() {
        supportActionBar?.title = stringResolver.sendAMessageTitle
        nameLayout.hint = stringResolver.nameLabel
        emailLayout.hint = stringResolver.emailLabel
        subjectLayout.hint = stringResolver.subjectLabel
        messageLayout.hint = stringResolver.messageLabel
        attachButton.text = stringResolver.attachAFile
        sendButton.text = stringResolver.sendMessageLabel
        sendButton.applyBeaconColor(colours)
        sendButton.applyBeaconTextColour(colours)
        successTitle.text = stringResolver.weAreOnIt
        successText.text = stringResolver.messageConfirmationText
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Before the first CustomFieldsLoaded arrives, loadedForm is null and nothing is saved.
     */
    override fun onPause() {
        super.onPause()
        // After sending, the store keeps no draft.
        if (loadedForm != null) {
            // forDraft true leaves the email empty for a user who is not asked for one, so a known
            // email is not written into the draft.
            storeViewModel.dispatch(ContactFormRequests.SaveDraft(formValues(forDraft = true)))
        }
    }

    /**
     * States not listed here are ignored.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is CustomFieldsState.CustomFieldsLoaded -> showForm(state)
            is CustomFieldsState.Attachments -> showAttachments(state.attachments)
            is CustomFieldsState.AttachmentRejected -> formView.snack(state.message ?: stringResolver.attachmentErrorText)
            is CustomFieldsState.Invalid -> showValidation(state.validation)
            is CustomFieldsState.Success -> showMessageSent()
            is CustomFieldsState.Failure -> showSendError(stringResolver.getErrorMessage(state.throwable))
            is CustomFieldsState.AttachmentError -> showAttachmentUploadError(state.id)
            is ViewState.LoadingState -> showLoading()
            is ViewState.ErrorState -> showError(state)
        }
    }

    override fun handleEvent(event: ViewEvent) = Unit

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or a result without a uri dispatches nothing. Only other request codes
        // are passed to super.
        val uri = data?.data
        if (requestCode == PICK_ATTACHMENT_REQUEST) {
            if (resultCode == Activity.RESULT_OK && uri != null) {
                storeViewModel.dispatch(ContactFormRequests.AddAttachment(uri))
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setupClickListeners() {
        attachButton.setOnClickListener {
            try {
                // pickAttachment already falls back from ACTION_OPEN_DOCUMENT to
                // ACTION_GET_CONTENT. This catch handles the case where the fallback also finds no
                // app.
                pickAttachment(PICK_ATTACHMENT_REQUEST)
            } catch (e: ActivityNotFoundException) {
                formView.snack(stringResolver.openActivityError)
            }
        }
        sendButton.setOnClickListener {
            formView.hideKeyboard()
            // forDraft false sends the user's stored email when the email field is not asked.
            storeViewModel.dispatch(ContactFormRequests.Submit(formValues(forDraft = false)))
        }
    }

    /**
     * Fields the user is not asked for are left empty, except the email of a user who has one,
     * which is sent along (but not kept in the draft).
     */
    private fun formValues(forDraft: Boolean): FormFieldValues {
        val form = loadedForm
        // The name is read only when the form asks for it and the config shows it. With loadedForm
        // null, every ask flag is false, so only the message and custom fields are read.
        val askName = form?.askName() == true && form.config().showName
        val askEmail = form?.askEmail() == true
        return FormFieldValues(
            name = if (askName) nameInput.text.toString() else "",
            subject = if (form?.config()?.showSubject == true) subjectInput.text.toString() else "",
            message = messageInput.text.toString(),
            email = when {
                // Asked: the typed email. Not asked and saving a draft: "". Not asked and
                // submitting: the email from formData, which startValues filled from the
                // datastore.
                askEmail -> emailInput.text.toString()
                forDraft -> ""
                else -> form?.formData()?.email.orEmpty()
            },
            fields = customFieldsView.values(),
            attachments = emptyList()
        )
    }

    private fun showForm(form: CustomFieldsState.CustomFieldsLoaded) {
        // Set first, so from now on a pause saves a draft and later errors become snackbars.
        loadedForm = form
        val config = form.config()
        val values = form.formData()
        loadingView.hide()
        errorView.hide()
        successView.hide()
        formView.show()
        // Clears a disabled state left by an earlier showLoading.
        sendButton.isEnabled = true

        nameLayout.show(form.askName() && config.showName)
        emailLayout.show(form.askEmail())
        subjectLayout.show(config.showSubject)
        nameInput.setText(values.name)
        // When the email is not asked, its hidden input is blanked instead of holding the stored
        // email.
        emailInput.setText(if (form.askEmail()) values.email else "")
        subjectInput.setText(values.subject)
        messageInput.setText(values.message)
        // The change callback is empty; custom field values are read from the view only when
        // formValues runs.
        customFieldsView.render(form) { _, _ -> }

        attachButton.show(config.allowAttachments)
        // The store's kept attachments are shown again, so a reload does not lose them.
        showAttachments(form.attachments())
    }

    private fun showAttachments(attachments: List<AttachmentResult>) {
        // Kept for showAttachmentUploadError to look up names by id.
        this.attachments = attachments
        // The heading gets the count but is hidden when the count is zero.
        attachmentsTitle.text = stringResolver.attachmentSectionHeading(attachments.size)
        attachmentsTitle.show(attachments.isNotEmpty())
        attachmentsContainer.renderAttachments(attachments) {
            // The store removes the attachment and posts a new Attachments state, which re-renders
            // the whole list.
            storeViewModel.dispatch(ContactFormRequests.RemoveAttachment(it))
        }
    }

    private fun showValidation(validation: FieldValidation) {
        // An Invalid state ends the submit, so loading stops and send is enabled again.
        stopLoading()
        // Each layout gets an error or null, so a field that is now valid loses its old error.
        nameLayout.error = if (validation.isNameMissing) stringResolver.customFieldsValidationError else null
        emailLayout.error = if (validation.isEmailInvalid) stringResolver.emailValidationMessage else null
        subjectLayout.error = if (validation.isSubjectMissing) stringResolver.customFieldsValidationError else null
        messageLayout.error = if (validation.isMessageMissing) stringResolver.customFieldsValidationError else null
        // Skipped while no form has loaded, because the custom fields need the loaded form to
        // re-render with errors.
        loadedForm?.let { form -> customFieldsView.render(form.withValidation(validation)) { _, _ -> } }
    }

    private fun showLoading() {
        loadingView.show()
        // Disabled while loading, so a second Submit cannot be dispatched until a result arrives.
        sendButton.isEnabled = false
    }

    private fun stopLoading() {
        loadingView.hide()
        sendButton.isEnabled = true
    }

    private fun showMessageSent() {
        loadingView.hide()
        errorView.hide()
        formView.hide()
        successView.show()
    }

    private fun showSendError(message: String) {
        stopLoading()
        formView.snack(message)
    }

    private fun showAttachmentUploadError(attachmentId: String) {
        // An id not in the last shown list gives an empty file name.
        val fileName = attachments.firstOrNull { it.id == attachmentId }?.fileName.orEmpty()
        showSendError(stringResolver.getUploadErrorMessage(fileName))
    }

    /**
     * Before the form has loaded the error replaces it, with a retry; afterwards it is only told.
     */
    private fun showError(state: ViewState.ErrorState) {
        // Before any form has loaded there is nothing to keep, so the error view takes the form's
        // place.
        if (loadedForm == null) {
            loadingView.hide()
            formView.hide()
            // The retry repeats the same Load that onCreate dispatches.
            errorView.showError(state) { storeViewModel.dispatch(ContactFormRequests.Load) }
        } else {
            showSendError(stringResolver.getErrorMessage(state.exception))
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to tell attachment picks from other results.
         */
        private const val PICK_ATTACHMENT_REQUEST = 1030

        fun start(context: Context) {
            // Starts the form with no extras; everything it shows comes from the store.
            context.startActivity(Intent(context, BeaconSendMessageActivity::class.java))
        }
    }
}
