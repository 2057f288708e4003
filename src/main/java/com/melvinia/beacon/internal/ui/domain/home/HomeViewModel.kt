/*
 * Turns search actions into home-screen view states. reduce sends each action to a handler, and
 * most handlers launch coroutines that load the home configuration or run a search off the UI
 * context. Each SearchResult then goes through updateState, which maps it to an AskState according
 * to the HomeConfig variant and posts it. The homeConfig property is shared state: loadHomeConfig
 * writes it and updateState reads it, so a successful load must happen before any state update.
 */
package com.melvinia.beacon.internal.ui.domain.home

import app.chat.contract.Action
import app.chat.contract.BaseStore
import app.chat.contract.ViewState
import app.ui.state.AskState
import app.ui.state.SearchAction
import com.melvinia.beacon.internal.chat.common.ChatState
import com.melvinia.beacon.internal.ui.common.CustomTabsLauncher
import com.melvinia.beacon.internal.ui.domain.home.load.ArticleSearcher
import com.melvinia.beacon.internal.ui.domain.home.load.HomeConfigLoader
import com.melvinia.beacon.internal.ui.model.HomeConfig
import com.melvinia.beacon.internal.ui.model.SearchResult
import com.melvinia.beacon.model.FocusMode
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class HomeViewModel(
    private val homeInitUseCase: HomeConfigLoader,
    private val searchUseCase: ArticleSearcher,
    private val externalLinkHandler: CustomTabsLauncher,
    private val chatState: ChatState,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    /**
     * Any exception that escapes a coroutine launched from scope is logged and posted as an
     * ErrorState by this handler.
     */
    private val exceptionHandler = CoroutineErrorHandler(this)
    /**
     * Adding the handler to GlobalScope means every launch from scope reports uncaught failures
     * through it.
     */
    private val scope = GlobalScope + exceptionHandler
    /**
     * Only loadHomeConfig assigns this; reading it before the first successful load throws
     * UninitializedPropertyAccessException.
     */
    lateinit var homeConfig: HomeConfig

    companion object {}

    /**
     * previousState is ignored; each action maps to exactly one handler, and results reach the
     * view only through postState.
     */
    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is SearchAction.GetBeacon -> refreshHome(action.signature)
            is SearchAction.OpenToSearch -> performSearch(action.signature, action.searchTerm)
            is SearchAction.OpenArticleLink -> openLink(action.url)
            is SearchAction.DoSearch -> searchPage(action.query, action.page)
            is SearchAction.ClearSearch -> clearResults()
        }
    }

    private fun updateState(result: SearchResult) {
        // Copying the mutable property into a local val lets the branches below smart-cast it to
        // each HomeConfig subtype.
        val askState = when (val homeConfig = homeConfig) {
            is HomeConfig.AskOnly -> {
                AskState.Ask(
                    homeConfig.hasPreviousMessages,
                    homeConfig.chatAgentsAvailable,
                    homeConfig.agents
                )
            }
            is HomeConfig.AnswersOnly -> {
                // Idle and Cleared both fall back to the configured suggestions; every other
                // result is shown as a search.
                when (result) {
                    SearchResult.Idle,
                    SearchResult.Cleared -> AskState.Results.WithSuggestions(homeConfig.suggestions)
                    else -> AskState.Results.WithSearch(result)
                }
            }
            is HomeConfig.AskAnswers -> when (result) {
                SearchResult.Idle -> AskState.Answered.WithSuggestions(
                    ask = AskState.Ask(
                        homeConfig.hasPreviousMessages,
                        homeConfig.chatAgentsAvailable,
                        homeConfig.agents
                    ),
                    answer = AskState.Results.WithSuggestions(homeConfig.suggestions),
                    focusMode = homeConfig.focusMode
                )
                // Cleared differs from Idle only in resetting focusMode to NEUTRAL rather than
                // using the configured mode.
                SearchResult.Cleared -> AskState.Answered.WithSuggestions(
                    ask = AskState.Ask(
                        homeConfig.hasPreviousMessages,
                        homeConfig.chatAgentsAvailable,
                        homeConfig.agents
                    ),
                    answer = AskState.Results.WithSuggestions(
                        suggestions = homeConfig.suggestions
                    ),
                    focusMode = FocusMode.NEUTRAL
                )
                else -> AskState.Answered.WithSearch(
                    ask = AskState.Ask(
                        homeConfig.hasPreviousMessages,
                        homeConfig.chatAgentsAvailable,
                        homeConfig.agents
                    ),
                    answer = AskState.Results.WithSearch(result),
                    focusMode = homeConfig.focusMode
                )
            }
        }
        postState(askState)
    }

    private fun refreshHome(signature: String) {
        // Loading is posted on uiContext, then the config load and the resulting Idle update both
        // run on ioContext.
        scope.launch(context = uiContext) {
            postState(ViewState.LoadingState)
            withContext(ioContext) {
                if (loadHomeConfig(signature)) {
                    updateState(SearchResult.Idle)
                }
            }
        }
    }

    private fun performSearch(signature: String, searchTerm: String) {
        // This post happens synchronously on the caller's thread, before the coroutine starts.
        postState(ViewState.LoadingState)
        scope.launch(context = ioContext) {
            if (loadHomeConfig(signature)) {
                // Page 1 always gives SearchResult.Loading(searchTerm) rather than LoadingMore.
                showLoading(searchTerm, 1)

                val searchResult = withContext(ioContext) {
                    searchUseCase.search(searchTerm)
                }
                // Control returns to uiContext only to post the finished search result.
                withContext(uiContext) {
                    updateState(searchResult)
                }
            }
        }
    }

    private fun searchPage(query: String, page: Int) {
        scope.launch(context = uiContext) {
            showLoading(query, page)
            // Only failures inside the search call or updateState are caught here; for example, a
            // failure on page 3 posts ErrorLoadingMore, while one on page 1 posts Error(query).
            try {
                updateState(withContext(ioContext) {
                    searchUseCase.search(query, page)
                })
            } catch (e: Exception) {
                showError(query, page)
            }
        }
    }

    private fun openLink(url: String) {
        externalLinkHandler.openUrl(url)
    }

    /**
     * Pages above 1 use the "more" variants so that existing results stay in place; page 1 or
     * lower is a full-query error.
     */
    private fun showError(query: String, page: Int) {
        updateState(
            if (page > 1) SearchResult.ErrorLoadingMore
            else SearchResult.Error(query)
        )
    }

    private fun showLoading(query: String, page: Int) {
        updateState(
            if (page > 1) SearchResult.LoadingMore
            else SearchResult.Loading(query)
        )
    }

    private fun clearResults() {
        updateState(SearchResult.Cleared)
    }

    // Returns true once the home configuration is loaded; otherwise the outcome is posted and false returned.
    suspend fun loadHomeConfig(signature: String): Boolean {
        // When chat is available, Empty is posted and false returned without loading, so
        // homeConfig keeps its earlier value or stays unset.
        try {
            if (chatState.isChatAvailable()) {
                postState(AskState.Empty)
                return false
            }

            homeConfig = homeInitUseCase.loadHomeConfig(signature)
            return true
        } catch (t: Throwable) {
            // A HomeException falls back to Idle; any other Throwable becomes a generic
            // ErrorState.
            if (t is HomeException) {
                postState(AskState.Idle)
            } else {
                postState(ViewState.ErrorState(t))
            }
        }

        return false
    }

    /**
     * Holds the view model so that exceptions from scope can be posted to its state.
     */
    private class CoroutineErrorHandler(
        private val viewModel: HomeViewModel
    ) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
            viewModel.postState(ViewState.ErrorState(exception))
        }
    }
}
