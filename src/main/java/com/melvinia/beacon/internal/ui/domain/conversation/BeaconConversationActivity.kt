/*
 * Shows one conversation's threads in a reversed list and pages through them as the user scrolls,
 * using a view model looked up by the message id from the launch intent. Each view-model state
 * comes into renderState, which sends it to a helper that updates the adapter, the swipe-refresh
 * layout, the data view or the reply buttons. loadConversation clears the list, resets the scroll
 * listener and asks for the first page, while the listener's onLoadMore asks for later pages.
 * Composer results either switch between the reply and draft buttons or reload the thread. The
 * shown threads and the paging position survive instance-state saves.
 */
package com.melvinia.beacon.internal.ui.domain.conversation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.contract.ArticleViewModel
import app.chat.contract.ViewEvent
import app.chat.contract.ViewState
import app.ui.state.ConversationEvent
import app.ui.state.ConversationState
import app.ui.state.ConversationUpdate
import app.ui.state.ThreadAction
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.pagination.EndlessScrollListener
import com.melvinia.beacon.internal.ui.common.widget.BeaconDataView
import com.melvinia.beacon.internal.ui.common.widget.recyclerview.HideLastDividerVerticalItemDecoration
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.DelegatedSwipeRefreshLayout
import com.melvinia.beacon.internal.ui.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.ui.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.ui.extensions.*
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.ui.model.BeaconThreadUI
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named
import java.io.File

internal class BeaconConversationActivity : BeaconBaseActivity() {

    /**
     * The JvmName keeps this property's generated getter from clashing on the JVM with the
     * getViewModel() override below, since both would have the same name and signature.
     */
    @get:JvmName("conversationViewModel")
    private val viewModel by lazy { getViewModel<ArticleViewModel>(named("conversation")) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }

    private lateinit var moreItemsScrollListener: EndlessScrollListener
    /**
     * Built on first use, so it reads messageId from the intent at that moment. Attachment taps go
     * straight back to the view model as an AttachmentClick event.
     */
    private val adapter: ConversationItem by lazy {
        ConversationItem(
            conversationId = messageId,
            attachmentClick = { attachment, conversationId ->
                viewModel.dispatch(ConversationEvent.AttachmentClick(attachment = attachment, conversationId = conversationId))
            },
            stringResolver = strings
        )
    }

    /**
     * Set by loadConversation and cleared only by a Loaded or LoadFailed state, so loadIfEmpty
     * will not start a second first-page load while one is pending.
     */
    private var isLoadingMore = false

    /**
     * A getter, so every use reads the intent extra again rather than caching it.
     */
    private val messageId get() = getIntentStringExtra(EXTRA_MESSAGE)

    private val strings get() = stringResolver

    /**
     * ReadyState and FatalErrorState are used here for the paging footer and the load-more error,
     * not for the first load.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is ConversationState.Loaded -> showConversation(state)
            is ConversationState.MoreLoaded -> showMoreConversation(state)
            is ConversationState.LoadFailed -> showConversationError(state)
            is ConversationUpdate.AttachmentDownloaded -> openAttachmentFile(state.file)
            is ConversationUpdate.ErrorOccured -> findViewById<BeaconDataView>(R.id.conversationDataView).snack(strings.getErrorMessage(state.throwable))
            is ViewState.LoadingState -> showLoadingIndicator()
            is ConversationUpdate.AttachmentClicked -> handleAttachmentClick(state)
            is ConversationUpdate.AttachmentSave -> showAttachmentSaved(state)
            is ViewState.ReadyState -> showLoadingMore()
            is ViewState.FatalErrorState -> showLoadMoreError()
        }
    }

    override fun handleEvent(event: ViewEvent) {
    }

    /**
     * Also called from showConversation, so the button labels are set again on every full load.
     */
    override fun initViews() {
        findViewById<Button>(R.id.conversationOpenReplyButton).text = strings.addReply
        findViewById<Button>(R.id.conversationOpenDraftReplyButton).text = strings.continueEditingLabel
    }

    override fun getViewModel(): ArticleViewModel = viewModel

    /**
     * The layout must be set before setupRecyclerView looks up views, and setupRecyclerView must
     * run before onRestoreInstanceState or onResume touch the lateinit moreItemsScrollListener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversation)
        setupRecyclerView()
        setupClickListeners()
    }

    /**
     * The success check runs first, so RESULT_OK from the composer always reloads. A saved draft
     * shows the draft button and a discarded one shows the plain reply button. Any other pair goes
     * to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (isComposeReplySuccess(requestCode, resultCode)) {
            showReplySent()
        } else if (isComposeReplyRequest(requestCode, resultCode)) {
            updateDraftButtons(resultCode == BeaconComposeReplyActivity.resultDraftSaved())
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Loads only when nothing is shown, so coming back from the composer or after a restore does
     * not fetch again.
     */
    override fun onResume() {
        super.onResume()
        loadIfEmpty()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the threads currently shown so that onRestoreInstanceState can refill the list
        // without loading again, and the pages asked for, so scrolling goes on from the next one,
        // with whether the last of them is still loading. The cast requires adapter.items to be an
        // ArrayList at runtime.
        outState.putParcelableArrayList(SAVE_CONVERSATION, adapter.items as ArrayList<BeaconThreadUI>)
        outState.putInt(SAVE_PAGE, moreItemsScrollListener.currentPage)
        outState.putBoolean(SAVE_HAS_MORE, moreItemsScrollListener.hasMorePages)
        outState.putBoolean(SAVE_LOADING, moreItemsScrollListener.isLoading)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs before onResume, so setThreads fills the adapter before loadIfEmpty checks it. A
     * missing SAVE_HAS_MORE counts as true.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState
            ?.getParcelableArrayList<BeaconThreadUI>(SAVE_CONVERSATION)
            ?.let { setThreads(it) }
        savedInstanceState?.let {
            moreItemsScrollListener.currentPage = it.getInt(SAVE_PAGE)
            moreItemsScrollListener.hasMorePages = it.getBoolean(SAVE_HAS_MORE, true)
            // A page that was loading at the turn either came in while no screen showed it (its
            // state, shown at start, was cleared with the list above) or is still loading, and the
            // listener then waits for it instead of asking for the next one.
            if (it.getBoolean(SAVE_LOADING)) {
                // Any state other than these two leaves the listener as it was.
                when (val state = viewModel.state.value) {
                    is ConversationState.MoreLoaded -> showMoreConversation(state)
                    is ViewState.ReadyState -> {
                        moreItemsScrollListener.isLoading = true
                        showLoadingMore()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back returns RESULT_OK; the close image closes the whole widget.
        finishWithResult(Activity.RESULT_OK)
    }

    /**
     * The close image calls finishWithResult with its default argument, unlike back, which passes
     * RESULT_OK. Both reply buttons open the same composer and only their visibility differs.
     */
    private fun setupClickListeners() {
        findViewById<ImageView>(R.id.conversationCloseImage).setOnClickListener { finishWithResult() }
        findViewById<Button>(R.id.conversationOpenReplyButton).setOnClickListener { openComposeReply() }
        findViewById<Button>(R.id.conversationOpenDraftReplyButton).setOnClickListener { openComposeReply() }
    }

    private fun setupRecyclerView() {
        findViewById<DelegatedSwipeRefreshLayout>(R.id.conversationRefreshLayout).apply {
            setOnRefreshListener { loadConversation() }
            setViewDelegate(object : ViewDelegate {
                // Pull-to-refresh is allowed or blocked by asking the data view whether it
                // canScroll.
                override fun isReadyForPull(): Boolean {
                    return this@BeaconConversationActivity.findViewById<BeaconDataView>(R.id.conversationDataView).canScroll()
                }
            })
            setColorSchemeColors(colours.primaryColor)
        }

        findViewById<BeaconDataView>(R.id.conversationDataView).bindAdapter(adapter)
        // Assumes the RecyclerView was given a LinearLayoutManager. Any other kind throws a
        // ClassCastException here.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        // The page number chosen by the listener is passed unchanged to the view model through
        // dispatchThreadAction.
        moreItemsScrollListener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                dispatchThreadAction(page)
            }
        }
        recyclerView.apply {
            addItemDecoration(HideLastDividerVerticalItemDecoration(context))
            isClickable = false
            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            addOnScrollListener(moreItemsScrollListener)
            // With reverseLayout, position 0 sits at the bottom edge, which is where
            // showConversation scrolls to after a load.
            layoutManager.stackFromEnd = true
            layoutManager.reverseLayout = true
            layoutAnimation = null
        }

        findViewById<Button>(R.id.conversationOpenReplyButton).applyBeaconColor(colours)
        findViewById<Button>(R.id.conversationOpenReplyButton).applyBeaconTextColour(colours)
    }

    /**
     * For example, after a rotation that restored threads the list is not empty, so no request is
     * sent.
     */
    private fun loadIfEmpty() {
        if (adapter.items.isEmpty() && !isLoadingMore) {
            loadConversation()
        }
    }

    /**
     * Clearing the adapter before dispatching keeps the Loaded state's appendItems from adding to
     * old threads. Resetting the listener restarts paging. Pull-to-refresh, the error retry and a
     * sent reply all come through here.
     */
    private fun loadConversation() {
        isLoadingMore = true
        moreItemsScrollListener.resetState()
        adapter.clear()
        viewModel.dispatch(ThreadAction.Load(messageId))
    }

    /**
     * Sends the message id with the page the scroll listener asked for.
     */
    private fun dispatchThreadAction(page: Int) {
        viewModel.dispatch(ThreadAction.ThreadClicked(messageId, page))
    }

    /**
     * Shows the confirmation, then records RESULT_OK for the caller and reloads so the new reply
     * appears.
     */
    private fun showReplySent() {
        Snackbar.make(findViewById(R.id.conversationDataView), strings.replySent, Snackbar.LENGTH_LONG).show()
        finishReplyAndReload()
    }

    private fun finishReplyAndReload() {
        // Any later finish that passes its own result replaces this one.
        setResult(Activity.RESULT_OK)
        loadConversation()
    }

    /**
     * Sends the clicked attachment back to the view model as an AttachmentClick event.
     */
    private fun handleAttachmentClick(it: ConversationUpdate.AttachmentClicked) {
        viewModel.dispatch(ConversationEvent.AttachmentClick(it.conversationId, it.clickedAttachment))
    }

    /**
     * Reached from ReadyState and from a restore while a page is loading.
     */
    private fun showLoadingMore() {
        adapter.showLoadingMore()
    }

    /**
     * Clears first so a restore replaces the list instead of adding to whatever is there.
     */
    private fun setThreads(threads: List<BeaconThreadUI>) {
        adapter.clear()
        adapter.appendItems(threads)
    }

    private fun showAttachmentSaved(it: ConversationUpdate.AttachmentSave) {
        recyclerView.snack(strings.getAttachmentDownloadingMessage(it.beaconAttachment.filename))
    }

    /**
     * Only one loading indicator is shown: the data view's loader is skipped while the
     * pull-to-refresh spinner is already turning.
     */
    private fun showLoadingIndicator() {
        val refreshLayout = findViewById<DelegatedSwipeRefreshLayout>(R.id.conversationRefreshLayout)
        if (!refreshLayout.isRefreshing) {
            findViewById<BeaconDataView>(R.id.conversationDataView).showLoading()
        }
    }

    /**
     * Stops the refresh spinner and clears isLoadingMore. It disables paging when there are no
     * more threads, appends the first page to the list cleared by loadConversation and scrolls to
     * position 0 only if there are items. Finally it picks the reply button from hasDraft.
     */
    private fun showConversation(viewState: ConversationState.Loaded) {
        initViews()
        isLoadingMore = false
        findViewById<DelegatedSwipeRefreshLayout>(R.id.conversationRefreshLayout).isRefreshing = false
        findViewById<TextView>(R.id.conversationTitle).text = viewState.conversationPreview.subject

        if (!viewState.conversationPreview.hasMoreThreads) {
            moreItemsScrollListener.disable()
        }

        adapter.appendItems(viewState.conversationPreview.threads)
        findViewById<BeaconDataView>(R.id.conversationDataView).showList()

        if (adapter.itemCount > 0) {
            recyclerView.scrollToPosition(0)
        }

        updateDraftButtons(viewState.conversationPreview.hasDraft)
    }

    /**
     * Clearing isLoadingMore lets the next onResume try again. The retry action calls
     * loadConversation. Both reply buttons stay hidden until updateDraftButtons runs after a later
     * success or composer result.
     */
    private fun showConversationError(viewState: ConversationState.LoadFailed) {
        findViewById<DelegatedSwipeRefreshLayout>(R.id.conversationRefreshLayout).isRefreshing = false
        isLoadingMore = false
        findViewById<BeaconDataView>(R.id.conversationDataView).showError(viewState) { loadConversation() }
        findViewById<BeaconDataView>(R.id.conversationDataView).hideKeyboard()
        findViewById<Button>(R.id.conversationOpenReplyButton).hide()
        findViewById<Button>(R.id.conversationOpenDraftReplyButton).hide()
    }

    /**
     * Removes the footer and tells the listener the load finished before it may be disabled, then
     * appends the new page below what is already listed.
     */
    private fun showMoreConversation(viewState: ConversationState.MoreLoaded) {
        adapter.updateFooter(false)
        moreItemsScrollListener.onLoadFinished()
        if (!viewState.hasMoreThreads) {
            moreItemsScrollListener.disable()
        }
        adapter.appendItems(viewState.threads)
    }

    /**
     * Ends the listener's pending load so a later scroll can ask again, and reports the failure in
     * a snackbar.
     */
    private fun showLoadMoreError() {
        adapter.updateFooter(false)
        moreItemsScrollListener.onLoadFinished()
        recyclerView.snack(strings.requestMoreErrMessage)
    }

    /**
     * onActivityResult picks out the composer's results by matching
     * BeaconComposeReplyActivity.requestCode().
     */
    private fun openComposeReply() {
        BeaconComposeReplyActivity.launch(this, messageId)
        overridePendingTransition(R.anim.hs_beacon_slide_in_up, R.anim.hs_beacon_slide_out_up)
    }

    /**
     * Exactly one of the two reply buttons is visible after this call.
     */
    private fun updateDraftButtons(hasDraft: Boolean) {
        if (hasDraft) {
            findViewById<Button>(R.id.conversationOpenDraftReplyButton).show()
            findViewById<Button>(R.id.conversationOpenReplyButton).hide()
        } else {
            findViewById<Button>(R.id.conversationOpenReplyButton).show()
            findViewById<Button>(R.id.conversationOpenDraftReplyButton).hide()
        }
    }

    /**
     * For example, the composer's request code with resultDraftDiscarded gives true. RESULT_OK
     * gives false here, but isComposeReplySuccess has already handled that case.
     */
    private fun isComposeReplyRequest(requestCode: Int, resultCode: Int): Boolean {
        return requestCode == BeaconComposeReplyActivity.requestCode() &&
            (resultCode == BeaconComposeReplyActivity.resultDraftSaved() || resultCode == BeaconComposeReplyActivity.resultDraftDiscarded())
    }

    private fun isComposeReplySuccess(requestCode: Int, resultCode: Int): Boolean {
        return requestCode == BeaconComposeReplyActivity.requestCode() && resultCode == Activity.RESULT_OK
    }

    /**
     * If no app can open the file, an ActivityNotFoundException, the user sees the open-activity
     * message. Any other failure shows the generic one.
     */
    private fun openAttachmentFile(file: File) {
        openFile(file) {
            val errorMessage = when (it) {
                is ActivityNotFoundException -> strings.openActivityError
                else -> strings.openUnknownError
            }
            findViewById<BeaconDataView>(R.id.conversationDataView).snack(errorMessage)
        }
    }

    /**
     * The extra and saved-state keys carry a package prefix so they stay apart from other keys in
     * the same Intent or Bundle.
     */
    companion object ConversationLauncher {
        private const val EXTRA_MESSAGE = "com.melvinia.beacon.EXTRA_MESSAGE"
        private const val SAVE_CONVERSATION = "com.melvinia.beacon.SAVE_CONVERSATION"
        private const val SAVE_PAGE = "com.melvinia.beacon.SAVE_PAGE"
        private const val SAVE_HAS_MORE = "com.melvinia.beacon.SAVE_HAS_MORE"
        private const val SAVE_LOADING = "com.melvinia.beacon.SAVE_LOADING"

        /**
         * Starts this screen with request code 100, so the caller gets RESULT_OK back on back
         * press or after a sent reply.
         */
        fun launchForResult(
            context: Activity,
            message: BeaconConversationPreview
        ) {
            val intent = Intent(context, BeaconConversationActivity::class.java).apply {
                putExtra(EXTRA_MESSAGE, message.id)
            }
            context.startActivityForResult(intent, 100)
        }

        /**
         * Only builds the Intent for a reply notification. FLAG_ACTIVITY_CLEAR_TOP makes an
         * existing instance in the task come forward with the activities above it removed.
         */
        fun createIntent(
            context: Context,
            notification: BeaconConversationReplyNotification
        ): Intent {
            val intent = Intent(context, BeaconConversationActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(EXTRA_MESSAGE, notification.conversationId)
            }
            return intent
        }
    }
}
