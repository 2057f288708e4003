/*
 * Turns article actions into view states for the article screen. reduce sends each action to its
 * handler. A requested article is fetched on ioContext, appended to the articles stack and posted
 * as ArticleLoadedState on uiContext. A link either loads a known article in place or leaves the
 * app, and a swipe pops the stack without posting a state. Fetch failures become ArticleNotFound
 * for HTTP 404 and ArticleError for anything else.
 */
package com.melvinia.beacon.internal.ui.domain.article

import app.chat.contract.Action
import app.chat.contract.BaseStore
import app.chat.contract.ViewState
import app.ui.presentation.mvi.feature.article.action.ArticleLinkClickedEvent
import app.ui.presentation.mvi.feature.article.action.ArticleRequestedEvent
import app.ui.presentation.mvi.feature.article.action.ArticleSwipedEvent
import app.ui.presentation.mvi.feature.article.state.ArticleError
import app.ui.presentation.mvi.feature.article.state.ArticleLoadedState
import app.ui.presentation.mvi.feature.article.state.ArticleNotFound
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails
import com.melvinia.beacon.internal.ui.common.CustomTabsLauncher
import com.melvinia.beacon.internal.ui.domain.article.usecase.GetArticleDetailsUseCase
import com.melvinia.beacon.internal.ui.extensions.is404
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import timber.log.Timber

internal class ArticleDetailsPresenter(
    private val getArticleDetailsUseCase: GetArticleDetailsUseCase,
    private val externalLinkHandler: CustomTabsLauncher,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    /**
     * Logs any exception that escapes a coroutine launched on scope and turns it into an
     * ErrorState.
     */
    class ArticleExceptionHandler(private val presenter: ArticleDetailsPresenter) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
            presenter.postState(ViewState.ErrorState(exception))
        }
    }

    private val exceptionHandler = ArticleExceptionHandler(this)
    /**
     * Coroutines launched here belong to no lifecycle, so the presenter never cancels an
     * unfinished load.
     */
    private val scope = GlobalScope + exceptionHandler

    /**
     * Must stay in the same order as the cards on screen: a load appends at the end and a swipe
     * removes the last entry.
     */
    private val articles = mutableListOf<BeaconArticleDetails>()

    private fun loadArticle(event: ArticleRequestedEvent) {
        scope.launch(uiContext) {
            try {
                // Posted on uiContext before the fetch moves to ioContext, so the loading state
                // shows first.
                postState(ViewState.LoadingState)
                val articleData = withContext(ioContext) {
                    getArticleDetailsUseCase.execute(event.id)
                }

                // Only reached when the fetch succeeds, so a failed load leaves the stack as it
                // was.
                articles.add(articleData)
                postState(ArticleLoadedState(articles))
            } catch (e: Throwable) {
                when {
                    // Only an HttpException that is404 accepts maps to ArticleNotFound; timeouts
                    // and other errors become ArticleError.
                    e is HttpException &&
                        e.is404() -> {
                        postState(ArticleNotFound)
                    }

                    else -> {
                        postState(ArticleError(e))
                    }
                }
            }
        }
    }

    // Links to known articles open in place, anything else goes to the external handler
    private fun openLink(event: ArticleLinkClickedEvent) {
        when {
            // For example, with articleIds {"u": "42"} a click on "u" loads article 42. With a
            // null map, or a url that is not a key, the url goes to the external handler. If the
            // key maps to null, neither happens.
            event.articleIds != null && event.articleIds.containsKey(event.url) -> {
                event
                    .articleIds[event.url]
                    ?.let { loadArticle(ArticleRequestedEvent(it)) }
            }
            else -> externalLinkHandler.openUrl(event.url)
        }
    }

    /**
     * On an empty stack lastIndex is -1 and removeAt throws, so every swipe must follow at least
     * one loaded article.
     */
    private fun removeLastArticle() {
        articles.removeAt(articles.lastIndex)
    }

    /**
     * previousState is not used. Any action not matched below posts EmptyState.
     */
    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is ArticleRequestedEvent -> loadArticle(action)
            is ArticleLinkClickedEvent -> openLink(action)
            is ArticleSwipedEvent -> removeLastArticle()
            else -> postState(ViewState.EmptyState)
        }
    }
}
