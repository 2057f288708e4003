/*
 * Dispatches Load to the store and renders the states it posts. These are an email prompt when no
 * email is known or the given one is invalid, then loading, an empty message, or the first page of
 * conversations. An EndlessScrollListener requests further pages with LoadMore as the list
 * scrolls, and the isLoadingMore flag ties each page result or page error to such a request.
 * Tapping a row opens that conversation, and the error view's retry reloads from the first page.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.contract.ArticleViewModel
import app.chat.contract.ViewEvent
import app.chat.contract.ViewState
import app.ui.state.ConversationsState
import app.ui.state.EmailPromptAction
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.pagination.EndlessScrollListener
import com.melvinia.beacon.internal.ui.common.widget.BeaconDataView
import com.melvinia.beacon.internal.ui.common.widget.BeaconEmailPromptView
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

/**
 * Lists the user's previous conversations, page by page. Without an email it first asks for one.
 */
internal class BeaconConversationsActivity : BeaconBaseActivity() {

    /**
     * Resolved lazily under the conversations qualifier; getViewModel returns this same instance.
     */
    private val storeViewModel by lazy { getViewModel<ArticleViewModel>(named("conversations")) }

    private val dataView by lazy { findViewById<BeaconDataView>(R.id.conversationsDataView) }
    private val emailPrompt by lazy { findViewById<BeaconEmailPromptView>(R.id.conversationsEmailPrompt) }

    /**
     * Row taps open the tapped conversation; the adapter also holds the loading footer shown while
     * a page is fetched.
     */
    private val adapter by lazy {
        ConversationsAdapter(
            itemClick = { openConversation(it) },
            beaconColours = colours,
            stringResolver = stringResolver
        )
    }

    /**
     * Assigned in setupList, which onCreate runs before loadConversations dispatches Load.
     */
    private lateinit var moreItemsScrollListener: EndlessScrollListener

    /**
     * Set while a further page is requested, so a page result redelivered after recreation (when
     * nothing is being loaded) is ignored; the full reload then refills the list.
     */
    private var isLoadingMore = false

    override fun getViewModel(): ArticleViewModel = storeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversations)
        setupFullToolbar()
        setupList()
        // Submissions from the email prompt pass through submitEmail for its blank check first.
        emailPrompt.setListener { submitEmail(it) }
        // Also runs on recreation, since a restored page state alone would not refill the list.
        loadConversations()
    }

    override fun initViews() {
        supportActionBar?.title = stringResolver.previousMessages
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * States not matched here are ignored; the two page results take effect only while
     * isLoadingMore is set.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is ConversationsState.Idle -> showEmailPrompt()
            is ConversationsState.InvalidEmail -> {
                showEmailPrompt()
                emailPrompt.renderInvalidEmail()
            }
            is ConversationsState.Loading -> {
                emailPrompt.hide()
                dataView.showLoading()
            }
            is ConversationsState.Empty -> showEmpty()
            is ConversationsState.Conversations -> showConversations(state)
            is ConversationsState.MoreConversations -> if (isLoadingMore) showMoreConversations(state)
            is ConversationsState.Error -> if (isLoadingMore) showLoadMoreError()
            is ViewState.ErrorState -> {
                emailPrompt.hide()
                // The retry calls loadConversations, which starts again from the first page.
                dataView.showError(state) { loadConversations() }
            }
        }
    }

    override fun handleEvent(event: ViewEvent) = Unit

    private fun setupList() {
        dataView.bindAdapter(adapter)
        val layoutManager = dataView.recyclerView.layoutManager as LinearLayoutManager
        // The listener keeps the paging position; this activity only resets it, marks requests
        // finished, or disables it.
        moreItemsScrollListener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(currentPageIndex: Int, totalItemCount: Int, view: RecyclerView) {
                // The flag is set before dispatching, so a page result posted straight away is not
                // dropped.
                isLoadingMore = true
                adapter.showLoadingMore()
                // The page index comes from the scroll listener and is passed to the store
                // unchanged.
                storeViewModel.dispatch(ConversationsAction.LoadMore(currentPageIndex))
            }
        }
        dataView.recyclerView.addOnScrollListener(moreItemsScrollListener)
    }

    private fun loadConversations() {
        storeViewModel.dispatch(ConversationsAction.Load)
    }

    /**
     * A blank email is refused here with its own message; anything else goes to the store to be
     * validated and saved.
     */
    private fun submitEmail(action: EmailPromptAction) {
        // Only SubmitEmail is handled; any other prompt action is dropped.
        when (action) {
            is EmailPromptAction.SubmitEmail ->
                if (action.email.isBlank()) {
                    emailPrompt.renderMissingEmail()
                } else {
                    // The keyboard is closed only when the email is actually passed on.
                    emailPrompt.hideKeyboard()
                    storeViewModel.dispatch(action)
                }
        }
    }

    private fun showEmailPrompt() {
        // The data view and the prompt are swapped so that only one of them shows.
        dataView.hide()
        emailPrompt.show()
    }

    private fun showEmpty() {
        emailPrompt.hide()
        // showEmpty leaves the data view's own visibility alone.
        dataView.show()
        dataView.showEmpty(stringResolver.nothingFound, stringResolver.noPreviousMessages)
    }

    /**
     * A first page replaces whatever was listed and restarts paging.
     */
    private fun showConversations(state: ConversationsState.Conversations) {
        emailPrompt.hide()
        // Clearing the flag drops any page result still arriving for the previous list.
        isLoadingMore = false
        // Paging state is reset before the new rows arrive, so counting starts again from this
        // first page.
        moreItemsScrollListener.resetState()
        adapter.clear()
        // clear followed by appendItems replaces the rows, so a reload never duplicates them.
        adapter.appendItems(state.convos)
        if (!state.hasMorePages) {
            // Disabled only when the store reports no further pages.
            moreItemsScrollListener.disable()
        }
        dataView.showList()
    }

    private fun showMoreConversations(state: ConversationsState.MoreConversations) {
        isLoadingMore = false
        // The footer is removed on success here and on failure in showLoadMoreError; either way
        // the listener's pending request is marked finished.
        adapter.updateFooter(false)
        moreItemsScrollListener.onLoadFinished()
        // With no further pages the listener is disabled before the new rows are appended.
        if (!state.hasMorePages) {
            moreItemsScrollListener.disable()
        }
        adapter.appendItems(state.convos)
    }

    private fun showLoadMoreError() {
        isLoadingMore = false
        adapter.updateFooter(false)
        moreItemsScrollListener.onLoadFinished()
        // Rows already listed stay in place; the page failure shows only as a snackbar.
        dataView.snack(stringResolver.requestMoreErrMessage)
    }

    private fun openConversation(conversation: BeaconConversationPreview) {
        // Opened for a result, with the tapped preview passed along.
        BeaconConversationActivity.launchForResult(this, conversation)
    }

    companion object {
        /**
         * start and createIntent build the same plain intent, with no extras.
         */
        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        fun createIntent(context: Context): Intent = Intent(context, BeaconConversationsActivity::class.java)
    }
}
