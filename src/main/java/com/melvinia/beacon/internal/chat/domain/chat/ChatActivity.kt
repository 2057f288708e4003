/*
 * Chat screen that draws each ChatUpdate state it is given and turns taps, menu choices, typed
 * text and picked files into UserActions for the view model bound under the "chat" name.
 * renderState rebuilds the list, the input row and the ended or error panels from the whole state
 * each time. handleEvent applies one-off ChatEffects such as the loading spinner, snack messages,
 * opening a local file or finishing the screen. The isAskingEmail flag is set by showInput and
 * read by sendInput, so the last rendered state decides whether typed text is sent as an email or
 * as a message.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import app.chat.contract.ArticleViewModel
import app.chat.contract.ViewEvent
import app.chat.contract.ViewState
import app.chat.state.ChatEffects
import app.chat.state.ChatState
import app.chat.state.ChatUpdate
import app.chat.state.UserAction
import com.melvinia.beacon.internal.chat.common.ChatState.ChatStateReason
import com.melvinia.beacon.internal.chat.common.widget.UriSelectionListener
import com.melvinia.beacon.internal.chat.domain.chat.viewholder.ChatItemViewHolderFactory
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity
import com.melvinia.beacon.internal.ui.domain.message.pickAttachment
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.openFile
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import java.io.File
import kotlinx.android.synthetic.main.hs_beacon_activity_chat.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * The chat screen. It renders the ChatUpdate states of the "chat" view model and sends the user's
 * actions to it; leaving it (back, minimize) keeps the chat running.
 */
internal class ChatActivity : BeaconBaseActivity(), UriSelectionListener {

    companion object {
        /**
         * Request code for the attachment picker; onActivityResult accepts a picked uri only when
         * the result carries this code.
         */
        private const val REQUEST_PICK_FILE = 1010

        /**
         * The intent carries no extras: the screen gets everything from the view model once
         * LifecycleStart is dispatched.
         */
        fun createIntent(context: Context): Intent = Intent(context, ChatActivity::class.java)

        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }
    }

    /**
     * Koin view model resolved with the "chat" qualifier; getViewModel hands this same instance to
     * the base activity.
     */
    private val chatViewModel: ArticleViewModel by viewModel(named("chat"))

    /**
     * Lazy, so it is built on first use. Row callbacks become UserActions. A finished attachment
     * load scrolls only if that row is the last one. An image tap ignores the view and looks the
     * media up by url.
     */
    private val adapter by lazy {
        ChatAdapter(
            factory = ChatItemViewHolderFactory(),
            onMessageFailed = { item -> dispatch(UserAction.ResendFailedMessage(item.id)) },
            onAttachmentLoaded = { position -> scrollToBottomFrom(position) },
            onOpenAttachment = { media -> dispatch(UserAction.OpenAttachment(media)) },
            onAttachmentFailed = { media -> dispatch(UserAction.ResendFailedAttachment(media.eventId)) },
            onImageTap = { url, _ -> openMedia(url) }
        )
    }

    /**
     * While the help bot asks for an email, the input takes the email.
     */
    private var isAskingEmail = false

    override fun getViewModel(): ArticleViewModel = chatViewModel

    private fun dispatch(action: UserAction) = chatViewModel.dispatch(action)

    /**
     * The activity itself is passed as the lifecycle owner in LifecycleStart, after the layout is
     * set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_chat)
        setupFullToolbar()
        dispatch(UserAction.LifecycleStart(this))
    }

    override fun initViews() {
        supportActionBar?.title = stringResolver.chatHeadingTitle
        toolbar?.subtitle = stringResolver.chatHeadingSubLabel
        toolbar?.setSubtitleTextColor(colours.toolbarTextColour)
        chatInput.hint = stringResolver.chatReplyHint

        // stackFromEnd keeps a short conversation against the bottom, next to the input.
        chatRecyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        chatRecyclerView.adapter = adapter

        // A pull to refresh dispatches Refresh; the spinner stops when ChatEffects.Refreshed or a
        // failure arrives.
        chatRefreshLayout.setOnRefreshListener { dispatch(UserAction.Refresh) }
        chatRetryButton.text = stringResolver.tryAgainLabel
        chatRetryButton.setOnClickListener { dispatch(UserAction.Retry) }
        chatEndedLink.text = stringResolver.chatEndCalloutLinkText
        // The link under an ended chat dispatches Dismiss, which ends in ChatEffects.Done and a
        // return to the home screen.
        chatEndedLink.setOnClickListener { dispatch(UserAction.Dismiss) }
        chatSendButton.setOnClickListener { sendInput() }
        chatAttachButton.setOnClickListener { pickFile() }
    }

    /**
     * Initial and Created show the normal reply input, and MissingEmail switches the same input to
     * email entry.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is ChatUpdate.Initial -> showChat(state.events, state.fields, askEmail = false)
            is ChatUpdate.Created -> showChat(state.events, state.fields, askEmail = false)
            is ChatUpdate.MissingEmail -> showChat(state.events, state.fields, askEmail = true)
            is ChatUpdate.Started -> showStarted(state)
            is ChatUpdate.Finished -> showFinished(state)
            is ChatUpdate.Failed -> showFailure(state)
        }
    }

    /**
     * Effects are one-off reactions and leave the rendered state as it is.
     */
    override fun handleEvent(event: ViewEvent) {
        when (event) {
            is ChatEffects.Loading -> chatLoading.show()
            is ChatEffects.Ready -> chatLoading.hide()
            is ChatEffects.Refreshed -> chatRefreshLayout.isRefreshing = false
            is ChatEffects.AgentAssigned -> toolbar?.title = event.agent.name
            is ChatEffects.OpenLocalFile -> event.uri.path?.let { path ->
                openFile(File(path)) { chatRecyclerView.snack(stringResolver.openActivityError) }
            }
            is ChatEffects.Error -> chatRecyclerView.snack(stringResolver.chatbotErrorMessage)
            is ChatEffects.Cleared -> chatRecyclerView.snack(stringResolver.chatMaxAttachmentsReached)
            is ChatEffects.Back -> finish()
            is ChatEffects.Done -> {
                // Home is opened before this screen finishes, so the user lands there rather than
                // on whatever was below.
                HomeActivity.start(this)
                finish()
            }
        }
    }

    /**
     * The menu titles come from stringResolver and replace whatever the menu resource holds.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_menu_chat, menu)
        menu?.findItem(R.id.chatMenuEndChat)?.title = stringResolver.endChatLabel
        menu?.findItem(R.id.chatMenuMinimize)?.title = stringResolver.minimizeChat
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Both chat items report the selection as handled; any other item goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.chatMenuEndChat -> {
            askEndChat()
            true
        }
        R.id.chatMenuMinimize -> {
            // Minimize does the same as the back button.
            dispatch(UserAction.Back)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back does not finish here. It dispatches Back, and the screen closes only when
        // ChatEffects.Back returns in handleEvent.
        dispatch(UserAction.Back)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For example, code 1010 with RESULT_OK and a uri sends the file. A cancelled pick,
        // another code or a result without data goes to super instead.
        val picked = data?.data
        if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK && picked != null) {
            onUriSelected(picked)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The same entry point serves other uri pickers that report through UriSelectionListener.
     */
    override fun onUriSelected(uri: Uri) {
        dispatch(UserAction.SendSelectedAttachment(uri))
    }

    /**
     * Before the chat starts, attachments stay hidden and the participants row shows the chat's
     * agents.
     */
    private fun showChat(events: List<ChatItemUi>, fields: ChatState.Initial, askEmail: Boolean) {
        chatAgents.renderParticipants(fields.agents)
        showInput(askEmail, attachmentsEnabled = false)
        showEvents(events)
    }

    private fun showStarted(state: ChatUpdate.Started) {
        // Once an agent is assigned, the participants row is emptied and the toolbar title names
        // that agent.
        chatAgents.removeAllViews()
        toolbar?.title = state.fields.assignedAgent.name
        showInput(askEmail = false, attachmentsEnabled = state.fields.attachmentsEnabled)
        showEvents(state.events)
    }

    /**
     * An unanswered chat gets the "nobody made it" wording, any other end the success wording.
     */
    private fun showFinished(state: ChatUpdate.Finished) {
        // Every other panel is hidden first, so only the ended callout remains.
        chatLoading.hide()
        chatErrorContainer.hide()
        chatInputContainer.hide()
        if (state.reason == ChatStateReason.USER_END_CHAT_UNASSIGNED) {
            chatEndedTitle.text = stringResolver.chatUnassignedMessageTitle
            chatEndedMessage.text = stringResolver.chatUnassignedMessageSubtitle
            chatEndedMessage.show()
        } else {
            chatEndedTitle.text = stringResolver.chatEndCalloutHeading
            chatEndedMessage.text = stringResolver.chatEndCalloutMessage
            // The ended message's visibility follows emailTranscriptEnabled here, while the
            // unassigned case always shows it.
            chatEndedMessage.show(state.emailTranscriptEnabled)
        }
        chatEndedContainer.show()
    }

    /**
     * Over a chat already showing, a failure is a message; with nothing shown it takes the screen,
     * with Retry.
     */
    private fun showFailure(state: ChatUpdate.Failed) {
        chatLoading.hide()
        chatRefreshLayout.isRefreshing = false
        // Items already on screen mean a chat is showing. The exception's own message is used, or
        // the generic chatbot error when it has none.
        if (adapter.itemCount > 0) {
            chatRecyclerView.snack(state.exception.message ?: stringResolver.chatbotErrorMessage)
        } else {
            // With an empty list the full error panel with the Retry button takes over, and its
            // text is derived from the exception.
            chatErrorText.text = stringResolver.getErrorMessage(state.exception)
            chatErrorContainer.show()
        }
    }

    private fun showEvents(events: List<ChatItemUi>) {
        chatErrorContainer.hide()
        chatEndedContainer.hide()
        // The commit callback runs after the diff is applied, so scrollToBottomFrom sees the new
        // item count. An empty list gives lastIndex -1, which it rejects.
        adapter.submitList(events) { scrollToBottomFrom(events.lastIndex) }
    }

    private fun showInput(askEmail: Boolean, attachmentsEnabled: Boolean) {
        // The flag is stored with the hint and the keyboard type, so what is typed and what is
        // sent always match the current mode.
        isAskingEmail = askEmail
        chatInput.hint = if (askEmail) stringResolver.chatEmailHint else stringResolver.chatReplyHint
        // Email mode uses a single-line email keyboard; the reply mode allows several lines and
        // capitalises sentences.
        chatInput.inputType = if (askEmail) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        chatAttachButton.show(attachmentsEnabled)
        chatInputContainer.show()
    }

    private fun sendInput() {
        val text = chatInput.text.toString()
        // Blank or whitespace-only text stays in the field and sends nothing. Otherwise the field
        // is cleared before dispatching.
        if (text.isBlank()) return
        chatInput.text = null
        dispatch(if (isAskingEmail) UserAction.SaveEmail(text) else UserAction.SendMessage(text))
    }

    private fun pickFile() {
        try {
            // pickAttachment can throw when no app can handle the pick, and that shows as a snack
            // instead.
            pickAttachment(REQUEST_PICK_FILE)
        } catch (e: ActivityNotFoundException) {
            chatRecyclerView.snack(stringResolver.openActivityError)
        }
    }

    private fun openMedia(url: String) {
        // A url that matches no media row in the current list does nothing.
        adapter.findMedia(url)?.let { dispatch(UserAction.OpenAttachment(it)) }
    }

    /**
     * Keeps the newest row in view when it is the one that changed.
     */
    private fun scrollToBottomFrom(position: Int) {
        // With 5 items, position 4 scrolls and position 2 does not. Position -1 from an empty list
        // is refused.
        if (position >= 0 && position == adapter.itemCount - 1) {
            chatRecyclerView.scrollToPosition(position)
        }
    }

    private fun askEndChat() {
        // Confirming dispatches Close, and cancelling dispatches Cancel.
        AlertDialog.Builder(this)
            .setMessage(stringResolver.endChatDialogHeader)
            .setPositiveButton(stringResolver.endChatLabel) { _, _ -> dispatch(UserAction.Close) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> dispatch(UserAction.Cancel) }
            .show()
    }
}
