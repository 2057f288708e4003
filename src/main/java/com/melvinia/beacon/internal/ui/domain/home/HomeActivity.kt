/*
 * Runs a help home screen whose pager has two pages, answers (article search) and ask (contact
 * options), and whose content comes from an ArticleViewModel. onCreate inflates the layout and
 * wires the listeners, and on a fresh start dispatches a first action built from the intent
 * extras. The view model then pushes ViewState values into renderState, which picks one layout:
 * loading, error, misconfigured, a single page under a title, or the tabbed pager. User actions go
 * back to the view model as SearchAction dispatches, and article, send-message and conversation
 * screens open for a result that onActivityResult handles. HomeTab ordinals are used directly as
 * tab and pager indexes.
 */
package com.melvinia.beacon.internal.ui.domain.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager.widget.ViewPager
import app.chat.contract.ArticleViewModel
import app.chat.contract.ViewEvent
import app.chat.contract.ViewState
import app.ui.state.AskState
import app.ui.state.SearchAction
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColour
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.getStringExtraOrEmpty
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.internal.ui.extensions.tint
import com.melvinia.beacon.internal.ui.model.ArticleDocUI
import com.melvinia.beacon.internal.ui.model.ArticleLinkUI
import com.melvinia.beacon.internal.ui.model.ArticleUI
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.SearchResult
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_home.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class HomeActivity : BeaconBaseActivity() {

    /**
     * The second start adds the search term and signature extras that loadInitialSearch reads
     * back; the first adds none, so the first load goes through the no-search-term branch.
     */
    companion object Launcher {
        fun start(context: Context) {
            context.startActivity(Intent(context, HomeActivity::class.java))
        }

        fun start(context: Context, signature: String, searchTerm: String) {
            val intent = Intent(context, HomeActivity::class.java).apply {
                // This key is a literal repeated in loadInitialSearch, so both copies must change
                // together.
                putExtra("com.melvinia.beacon.ui.SEARCH_TERM", searchTerm)
                putExtra(BeaconActivity.KEY_SIGNATURE, signature)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Resolved lazily under the "home" qualifier; every dispatch and getViewModel read .value, so
     * they all share one instance.
     */
    private val viewModel: Lazy<ArticleViewModel> = viewModel<ArticleViewModel>(named("home"))

    private fun showSnack() = beacon_root.snack(stringResolver.cantFindError)

    private fun showError(error: ViewState.ErrorState) {
        homeLoading.hide()
        // Retrying restarts from loadInitialSearch, so the same intent extras are dispatched
        // again.
        homeErrorView.showError(error) {
            loadInitialSearch()
        }
        homeViewPager.hide()
        homeAppBarContainer.hide()
    }
    private fun selectPage(viewPager: ViewPager, tab: HomeTab) {
        // Passing false jumps to the page with no scroll animation.
        viewPager.setCurrentItem(tab.ordinal, false)
    }

    private fun selectTab(tab: HomeTab) = homeTabs.getTabAt(tab.ordinal)?.select()

    /**
     * Single-page mode: the tabs are hidden and a plain title stands in for them, and horizontal
     * scrolling is turned off so the other page can't be swiped to.
     */
    private fun showNoTabsTitle(tab: HomeTab, title: String) {
        homeLoading.hide()
        homeErrorView.hide()
        homeTabs.hide()
        homeAppBarContainer.show()

        homeNoTabsTitle.text = title
        homeNoTabsTitle.show()

        selectPage(homeViewPager, tab)
        homeViewPager.setHorizontalScrollEnabled(false)
        homeViewPager.show()
    }

    private fun clearSearchResults() = viewModel.value.dispatch(SearchAction.ClearSearch)

    private fun openSuggestion(suggestion: ArticleUI) {
        // ArticleUI kinds other than these two are ignored.
        when (suggestion) {
            is ArticleLinkUI -> viewModel.value.dispatch(SearchAction.OpenArticleLink(suggestion.url))
            is ArticleDocUI -> {
                // Request code 1004 is matched in onActivityResult, where one result code shows
                // the cannot-find snack.
                val intent = BeaconArticleActivity.createIntent(baseContext, suggestion.id)
                startActivityForResult(intent, 1004)
                // Zero resources remove the transition animation for the article screen.
                overridePendingTransition(0, 0)
            }
        }
    }

    private fun showAnswerResult(result: SearchResult) {
        showNoTabsTitle(HomeTab.ANSWER, stringResolver.answersLabel)
        renderSearchResult(result, false)
    }

    /**
     * offerAsk is passed to the answers view, which uses it to decide whether to offer the ask
     * page. Idle and Cleared change nothing on screen.
     */
    private fun renderSearchResult(result: SearchResult, offerAsk: Boolean) {
        when (result) {
            is SearchResult.Idle, is SearchResult.Cleared -> {
            }
            is SearchResult.Loading -> homeAnswersView.startSearch(result.searchTerm)
            is SearchResult.Initial -> homeAnswersView.showArticlePage(result.items, result.hasMore, offerAsk)
            is SearchResult.More -> homeAnswersView.showMoreArticles(result.items, result.hasMore, offerAsk)
            is SearchResult.LoadingMore -> homeAnswersView.showLoadingMore()
            is SearchResult.ErrorLoadingMore -> homeAnswersView.hideLoadingMore()
            is SearchResult.Error -> homeAnswersView.showError {
                // Retrying after an error always starts again from page 1, whatever page failed.
                doSearch(result.searchTerm, 1)
            }
            is SearchResult.Empty -> homeAnswersView.showEmpty(offerAsk) {
                // Jumps to the ask page without animation, unlike the answers view's own ask
                // callback in setupListeners.
                selectPage(homeViewPager, HomeTab.ASK)
            }
        }
    }

    private fun showAnswered(
        result: SearchResult,
        hasPreviousMessages: Boolean,
        chatAgentsAvailable: Boolean,
        agents: List<BeaconAgent>,
        focusMode: FocusMode
    ) {
        applyFocusMode(focusMode)
        // Offers Ask here, whereas showAnswerResult renders the same result without it.
        renderSearchResult(result, true)

        showPagerWithAsk(hasPreviousMessages, chatAgentsAvailable, agents)
    }

    /**
     * In SELF_SERVICE mode the tabs are still set up and shown here, and only the title is hidden,
     * whereas selectFocusTab shows that mode as a single page.
     */
    private fun applyFocusMode(focusMode: FocusMode) {
        setupTabs()
        if (focusMode == FocusMode.SELF_SERVICE) {
            homeNoTabsTitle.hide()
        }
    }

    private fun doSearch(searchTerm: String, page: Int) = viewModel.value.dispatch(SearchAction.DoSearch(searchTerm, page))

    private fun showSuggestions(suggestions: List<ArticleUI>) {
        showNoTabsTitle(HomeTab.ANSWER, stringResolver.answersLabel)
        showArticles(suggestions)
    }

    private fun showSuggestionResults(
        suggestions: List<ArticleUI>,
        hasPreviousMessages: Boolean,
        chatAgentsAvailable: Boolean,
        agents: List<BeaconAgent>,
        focusMode: FocusMode
    ) {
        // The focus mode has to be applied before showPagerWithAsk makes the pager and app bar
        // visible.
        selectFocusTab(focusMode)
        showArticles(suggestions)

        showPagerWithAsk(hasPreviousMessages, chatAgentsAvailable, agents)
    }

    /**
     * Used for the AskState.Ask state: only the ask page is shown, titled with the ask label.
     */
    private fun showAskState(hasPreviousMessages: Boolean, chatAgentsAvailable: Boolean, agents: List<BeaconAgent>) {
        showNoTabsTitle(HomeTab.ASK, stringResolver.askLabel)

        showAskChooser(hasPreviousMessages, chatAgentsAvailable, agents)
    }

    /**
     * AskState.Empty gives the home screen nothing to show, so chat opens and this activity closes
     * at once.
     */
    private fun openChatAndPager() {
        openChat()
        finishWithoutAnimation()
    }

    private fun openChat() = ChatActivity.start(this)

    /**
     * Shares request code 1011 with openConversations; either screen closing with
     * RESULT_BEACON_CLOSED also closes this one.
     */
    private fun openSendMessage() = startActivityForResult(Intent(this, BeaconSendMessageActivity::class.java), 1011)

    /**
     * SELF_SERVICE gives a single answers page. ASK_FIRST moves the pager to ask, and
     * setupWithViewPager then keeps the selected tab in step. Any other mode selects the answers
     * tab, whose listener moves the pager.
     */
    private fun selectFocusTab(focusMode: FocusMode) {
        when (focusMode) {
            FocusMode.SELF_SERVICE -> showNoTabsTitle(HomeTab.ANSWER, stringResolver.answersLabel)
            FocusMode.ASK_FIRST -> {
                setupTabs()
                selectPage(homeViewPager, HomeTab.ASK)
            }
            else -> {
                setupTabs()
                selectTab(HomeTab.ANSWER)
            }
        }
    }

    private fun showArticles(suggestions: List<ArticleUI>) = homeAnswersView.showArticles(suggestions)

    private fun showAskChooser(
        hasPreviousMessages: Boolean,
        chatAgentsAvailable: Boolean,
        agents: List<BeaconAgent>
    ) = homeAskChooserView.showOptions(chatAgentsAvailable, hasPreviousMessages, agents)

    private fun openConversations() = startActivityForResult(BeaconConversationsActivity.createIntent(this), 1011)

    /**
     * Shows the pager and app bar and hides loading and error. initViews runs last because
     * setupWithViewPager rebuilds the tabs and their titles from the pager, which would overwrite
     * labels set earlier.
     */
    private fun showPagerWithAsk(
        hasPreviousMessages: Boolean,
        chatAgentsAvailable: Boolean,
        agents: List<BeaconAgent>
    ) {
        homeErrorView.hide()
        homeLoading.hide()
        homeViewPager.show()
        homeAppBarContainer.show()
        showAskChooser(hasPreviousMessages, chatAgentsAvailable, agents)
        initViews()
    }

    private fun loadInitialSearch() {
        // With a non-empty search term the screen opens straight into that search; otherwise the
        // view model is asked for the beacon itself. The signature is sent either way.
        val signature = intent.getStringExtraOrEmpty(BeaconActivity.KEY_SIGNATURE)
        val searchTerm = intent.getStringExtraOrEmpty("com.melvinia.beacon.ui.SEARCH_TERM")
        if (searchTerm.isNotEmpty()) {
            viewModel.value.dispatch(SearchAction.OpenToSearch(signature, searchTerm))
        } else {
            viewModel.value.dispatch(SearchAction.GetBeacon(signature))
        }
    }

    override fun handleEvent(event: ViewEvent) {
    }

    private fun setupListeners() {
        // The exit button closes through finishWithResult rather than plain finish.
        homeAppBarExitButton.setOnClickListener {
            finishWithResult()
        }
        // Opening chat from here keeps this activity on the back stack, unlike openChatAndPager.
        homeAskChooserView.setClickListeners(::openSendMessage, ::openChat, ::openConversations)
        homeAnswersView.setUpSearch(
            ::doSearch,
            ::clearSearchResults,
            ::openSuggestion,
            { homeViewPager.setCurrentItem(HomeTab.ASK.ordinal, true) }
        )
    }

    /**
     * Hides the app bar along with the pager, so only the loading view shows.
     */
    private fun showLoading() {
        homeAppBarContainer.hide()
        homeLoading.show()
        homeErrorView.hide()
        homeViewPager.hide()
    }

    private fun showMisconfigured() {
        homeErrorView.showMisconfiguredError()
        homeLoading.hide()
        homeViewPager.hide()
        homeAppBarContainer.hide()
    }

    override fun renderState(state: ViewState) {
        // Colours are reapplied on every state before a layout is chosen.
        applyColours()
        when (state) {
            is AskState.Ask -> showAskState(state.hasPreviousMessages, state.chatAgentsAvailable, state.agents)
            is AskState.Answered.WithSearch -> showAnswered(state.answer.searchResult, state.ask.hasPreviousMessages, state.ask.chatAgentsAvailable, state.ask.agents, state.focusMode)
            is AskState.Results.WithSuggestions -> showSuggestions(state.suggestions)
            is AskState.Results.WithSearch -> showAnswerResult(state.searchResult)
            is AskState.Answered.WithSuggestions -> showSuggestionResults(state.answer.suggestions, state.ask.hasPreviousMessages, state.ask.chatAgentsAvailable, state.ask.agents, state.focusMode)
            is AskState.Idle -> showMisconfigured()
            is ViewState.LoadingState -> showLoading()
            is ViewState.ErrorState -> showError(state)
            is AskState.Empty -> openChatAndPager()
        }
    }

    override fun applyColours() {
        super.applyColours()
        homeAppBarContainer.applyBeaconColour(colours)

        // If the drawable can't be loaded, the exit button keeps its current image.
        val closeDrawable = AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_close_light)?.apply {
            tint(colours.textColour)
        }
        closeDrawable?.let { homeAppBarExitButton.setImageDrawable(it) }

        homeTabs.applyBeaconColour(colours)
        homeNoTabsTitle.applyBeaconTextColour(colours)
    }

    override fun initViews() {
        // The tabs are found by HomeTab ordinal; a missing tab is skipped by the safe call.
        homeTabs.getTabAt(HomeTab.ANSWER.ordinal)?.text = stringResolver.answersLabel
        homeTabs.getTabAt(HomeTab.ASK.ordinal)?.text = stringResolver.askLabel
    }

    override fun getViewModel(): ArticleViewModel = viewModel.value

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // A 1004 result with any other result code falls through to super.
            requestCode == 1004 && resultCode == 2002 -> {
                showSnack()
            }
            // Both send-message and conversations use 1011; only RESULT_BEACON_CLOSED closes this
            // screen, and any other result goes to super.
            requestCode == 1011 -> {
                if (resultCode == RESULT_BEACON_CLOSED) {
                    finishWithResult()
                } else {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic view properties used below only work after setContentView, so this must
        // come first.
        setContentView(R.layout.hs_beacon_activity_home)
        initToolbar()
        setupListeners()
        applyColours()

        // On recreation no first action is dispatched again, so the same search isn't started a
        // second time.
        if (savedInstanceState == null) {
            loadInitialSearch()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Called on each tabbed render. The pager and TabLayout are linked again each time, and the
     * one-off listeners below are added afresh.
     */
    private fun setupTabs() {
        homeTabs.apply {
            setSelectedTabIndicator(R.drawable.hs_beacon_tab_selected_indicator)
            // Every render sets the tabs up again, so the listeners added by the last one go.
            clearOnTabSelectedListeners()
            homeViewPager.clearOnPageChangeListeners()
            setupWithViewPager(homeViewPager)
            show()
        }
        homeViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Moving to the ask page hides the keyboard, which the search field on the answers
            // page may have left open.
            override fun onPageSelected(position: Int) {
                if (position == HomeTab.ASK.ordinal)
                    homeTabs.hideKeyboard()
            }
        })
        homeTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Reselecting a tab is handled like selecting it, so the pager moves back to that
            // tab's page.
            override fun onTabReselected(tab: TabLayout.Tab?) = onTabSelected(tab)

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    homeViewPager.setCurrentItem(tab.position)
                }
            }
        })
    }

    /**
     * The declaration order is the page order: ANSWER is index 0 and ASK is index 1 in both the
     * tabs and the pager.
     */
    private enum class HomeTab {
        ANSWER,
        ASK
    }
}
