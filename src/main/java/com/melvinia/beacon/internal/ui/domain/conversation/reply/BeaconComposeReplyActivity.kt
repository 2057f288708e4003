/*
 * Sends the user's actions to the store's view model and turns the states it posts back into
 * screen updates. The draft is requested once, on first creation, and picker results return
 * through onActivityResult as AddAttachment. Send brings LoadingState and then ReplySent or a
 * failure state, which disable and re-enable the send button in turn. Discard, Back and a sent
 * reply each set their own result code before finishing. The conversation id comes only from the
 * intent extra that launch puts there.
 */
package com.melvinia.beacon.internal.ui.domain.conversation.reply

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.chat.contract.ArticleViewModel
import app.chat.contract.ViewEvent
import app.chat.contract.ViewState
import app.ui.state.AttachmentResult
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.domain.message.pickAttachment
import com.melvinia.beacon.internal.ui.domain.message.renderAttachments
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.getIntentStringExtra
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

/**
 * Writes a reply to a conversation, with attachments. Leaving with text keeps it as the
 * conversation's draft; leaving without text or with Discard drops the draft. The caller learns
 * which through the result code.
 */
internal class BeaconComposeReplyActivity : BeaconBaseActivity() {

    /**
     * Resolves, on first use, the view model registered under the name compose_reply; getViewModel
     * returns this same instance.
     */
    private val storeViewModel by lazy { getViewModel<ArticleViewModel>(named("compose_reply")) }

    /**
     * Read from the intent on every access rather than cached.
     */
    private val conversationId get() = getIntentStringExtra(EXTRA_CONVERSATION_ID)

    /**
     * These lookups are lazy, so none of these views may be touched before setContentView runs in
     * onCreate.
     */
    private val messageInput by lazy { findViewById<EditText>(R.id.composeReplyMessage) }
    private val attachmentsTitle by lazy { findViewById<TextView>(R.id.composeReplyAttachmentsTitle) }
    private val attachmentsContainer by lazy { findViewById<LinearLayout>(R.id.composeReplyAttachments) }
    private val attachButton by lazy { findViewById<Button>(R.id.composeReplyAttachButton) }
    private val discardButton by lazy { findViewById<Button>(R.id.composeReplyDiscardButton) }
    private val sendButton by lazy { findViewById<Button>(R.id.composeReplySendButton) }
    private val loadingView by lazy { findViewById<ProgressBar>(R.id.composeReplyLoading) }

    override fun getViewModel(): ArticleViewModel = storeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_compose_reply)
        setupFullToolbar()
        setupClickListeners()
        // On recreation the text field restores its own text, so the draft is read only once.
        if (savedInstanceState == null) {
            storeViewModel.dispatch(ComposeReplyAction.Load(conversationId))
        }
    }

    override fun initViews() {
        supportActionBar?.title = stringResolver.addReply
        messageInput.hint = stringResolver.chatReplyHint
        attachButton.text = stringResolver.attachAFile
        discardButton.text = stringResolver.discardLabel
        sendButton.text = stringResolver.messageSubmitLabel
        sendButton.applyBeaconColor(colours)
        sendButton.applyBeaconTextColour(colours)
    }

    /**
     * States not matched here are ignored. LoadingState and ErrorState come from the send path:
     * LoadingState when a send starts, and ErrorState from the store's exception handler.
     * MessageMissing marks the field itself with an error instead of showing a snackbar.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is ComposeReplyState.DraftLoaded -> showDraft(state.message)
            is ComposeReplyState.Attachments -> showAttachments(state.attachments)
            is ComposeReplyState.AttachmentRejected -> messageInput.snack(state.message ?: stringResolver.attachmentErrorText)
            is ComposeReplyState.MessageMissing -> messageInput.error = stringResolver.customFieldsValidationError
            is ComposeReplyState.AttachmentFailed -> showSendFailed(stringResolver.getUploadErrorMessage(state.attachment.fileName.orEmpty()))
            is ComposeReplyState.ReplySent -> finishWithReplySent()
            is ViewState.LoadingState -> showSending()
            is ViewState.ErrorState -> showSendFailed(stringResolver.getErrorMessage(state.exception))
        }
    }

    override fun handleEvent(event: ViewEvent) = Unit

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A cancelled picker, or one that returns no URI, adds nothing; any other request code
        // goes to the base class.
        if (requestCode == PICK_ATTACHMENT_REQUEST) {
            if (resultCode == Activity.RESULT_OK && uri != null) {
                storeViewModel.dispatch(ComposeReplyAction.AddAttachment(uri))
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Up ends here as well, through the navigation policy.
     */
    override fun onBackPressed() {
        leave()
    }

    private fun setupClickListeners() {
        attachButton.setOnClickListener {
            try {
                // If no app can take the pick request, starting it throws
                // ActivityNotFoundException, and the user gets a snackbar instead.
                pickAttachment(PICK_ATTACHMENT_REQUEST)
            } catch (e: ActivityNotFoundException) {
                messageInput.snack(stringResolver.openActivityError)
            }
        }
        discardButton.setOnClickListener { discardAndLeave() }
        sendButton.setOnClickListener {
            // The raw text goes to the store, which does its own blank check and answers
            // MessageMissing.
            storeViewModel.dispatch(ComposeReplyAction.Send(conversationId, messageInput.text.toString()))
        }
    }

    private fun showDraft(message: String) {
        messageInput.setText(message)
        // Places the cursor after the restored text so typing continues the draft.
        messageInput.setSelection(message.length)
    }

    private fun showAttachments(attachments: List<AttachmentResult>) {
        // The heading is built from the count and hidden when the list is empty. Each rendered
        // item's remove callback dispatches RemoveAttachment for that item.
        attachmentsTitle.text = stringResolver.attachmentSectionHeading(attachments.size)
        attachmentsTitle.show(attachments.isNotEmpty())
        attachmentsContainer.renderAttachments(attachments) {
            storeViewModel.dispatch(ComposeReplyAction.RemoveAttachment(it))
        }
    }

    private fun showSending() {
        loadingView.show()
        // Disabling send blocks a second Send while one is running; showSendFailed turns it back
        // on.
        sendButton.isEnabled = false
    }

    private fun showSendFailed(message: String) {
        loadingView.hide()
        sendButton.isEnabled = true
        messageInput.snack(message)
    }

    private fun finishWithReplySent() {
        // RESULT_OK tells the caller a reply was sent, apart from the two draft codes.
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Text left in the field is kept as the draft; an empty field drops any earlier draft.
     */
    private fun leave() {
        val message = messageInput.text.toString()
        // isNotBlank treats whitespace-only text as empty, so "  " discards the draft and returns
        // RESULT_DRAFT_DISCARDED instead of saving.
        if (message.isNotBlank()) {
            storeViewModel.dispatch(ComposeReplyAction.SaveDraft(conversationId, message))
            setResult(RESULT_DRAFT_SAVED)
            finish()
        } else {
            discardAndLeave()
        }
    }

    private fun discardAndLeave() {
        // Deletes any stored draft for the conversation, including one that was loaded when the
        // screen opened.
        storeViewModel.dispatch(ComposeReplyAction.DiscardDraft(conversationId))
        setResult(RESULT_DRAFT_DISCARDED)
        finish()
    }

    companion object {
        private const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.EXTRA_CONVERSATION_ID"
        /**
         * REQUEST_CODE marks this screen's result for the caller; PICK_ATTACHMENT_REQUEST is used
         * only for the picker started from inside it.
         */
        private const val REQUEST_CODE = 1020
        private const val PICK_ATTACHMENT_REQUEST = 1021

        /**
         * Kept apart from RESULT_OK (a sent reply) and from the Beacon closed (2001) and article
         * (2002) results.
         */
        private const val RESULT_DRAFT_SAVED = 2010
        private const val RESULT_DRAFT_DISCARDED = 2011

        /**
         * This is the only place the conversation id extra is set, so the screen should be opened
         * through here.
         */
        fun launch(activity: Activity, conversationId: String) {
            val intent = Intent(activity, BeaconComposeReplyActivity::class.java).apply {
                putExtra(EXTRA_CONVERSATION_ID, conversationId)
            }
            activity.startActivityForResult(intent, REQUEST_CODE)
        }

        /**
         * The constants are private, so callers match their onActivityResult request and result
         * codes through these accessors.
         */
        fun requestCode() = REQUEST_CODE

        fun resultDraftSaved() = RESULT_DRAFT_SAVED

        fun resultDraftDiscarded() = RESULT_DRAFT_DISCARDED
    }
}
