/*
 * Shows articles as a stack of cards driven by a view model. On a fresh start, onCreate dispatches
 * ArticleRequestedEvent for the id in the launch intent. The resulting states come back through
 * renderState, which shows the loader, adds loaded articles to the card adapter, or handles
 * not-found and error results. Card callbacks send swipe and link events to the view model. A
 * related-article click requests another article the same way, so it arrives through the same
 * loaded-state path.
 */
package com.melvinia.beacon.internal.ui.domain.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.ViewGroup
import app.chat.contract.ArticleViewModel
import app.chat.contract.ViewEvent
import app.chat.contract.ViewState
import app.ui.presentation.mvi.feature.article.action.ArticleLinkClickedEvent
import app.ui.presentation.mvi.feature.article.action.ArticleRequestedEvent
import app.ui.presentation.mvi.feature.article.action.ArticleSwipedEvent
import app.ui.presentation.mvi.feature.article.state.ArticleError
import app.ui.presentation.mvi.feature.article.state.ArticleLoadedState
import app.ui.presentation.mvi.feature.article.state.ArticleNotFound
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.extensions.finishWithResult
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.isMoreThanOne
import com.melvinia.beacon.internal.ui.extensions.isZero
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.snack
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_article.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class BeaconArticleActivity : BeaconBaseActivity() {

    /**
     * Resolved lazily from Koin under the "article" qualifier; the getViewModel override hands
     * this same instance to the base class.
     */
    private val articleViewModel: ArticleViewModel by lazy { getViewModel<ArticleViewModel>(named("article")) }

    override fun getViewModel(): ArticleViewModel = articleViewModel

    /**
     * Assigned in setupCardStack during onCreate; the callbacks and render methods below assume
     * that has already happened.
     */
    private lateinit var articleDetailsAdapter: ArticleDetailsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_article)
        setupCardStack()

        // Only a fresh start sends a request; a recreated activity dispatches nothing here.
        if (savedInstanceState == null) {
            val articleId = intent.getStringExtra(ARTICLE_ID)
            loadArticle(articleId)
        }
    }

    override fun initViews() {
        // no op
    }

    override fun renderState(state: ViewState) {
        when (state) {
            is ViewState.LoadingState -> showLoading()
            is ArticleLoadedState -> showArticles(state.articles)
            is ArticleError -> showArticleError()
            is ArticleNotFound -> showArticleNotFound()
        }
    }

    override fun handleEvent(event: ViewEvent) {
        // no op
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun showLoading() {
        articleLoadingView.show()
    }

    /**
     * Closing a card dispatches the swipe event and then removes the card at the given index.
     * Closing the last card ends the activity.
     */
    private fun setupCardStack() {
        articleDetailsAdapter =
            ArticleDetailsAdapter(
                this,
                closeClick = { index ->
                    viewModel.dispatch(ArticleSwipedEvent)
                    articleDetailsAdapter.removeArticleAt(index)

                    if (articleDetailsAdapter.isEmpty()) {
                        closeWithoutAnimation()
                    }
                },
                linkClick = {
                    emitLinkClicked(it)
                },
                relatedArticleClick = { id ->
                    loadArticle(id)
                },
                stringResolver = stringResolver,
                colours = colours
            )
        articleCardStackView.adapter = articleDetailsAdapter
    }

    private fun closeWithoutAnimation() {
        finish()
        // Zero animation ids passed after finish suppress the exit transition.
        overridePendingTransition(0, 0)
    }

    private fun loadArticle(articleId: String) {
        viewModel.dispatch(ArticleRequestedEvent(articleId))
    }

    /**
     * The last list element becomes the front card. If the adapter is empty and the list holds
     * more than one article, the earlier ones are added behind it first. For [A, B, C],
     * appendArticles adds B then A, and C is then prepended, giving C, B, A. Once cards exist,
     * only the last element is prepended.
     */
    private fun showArticles(articles: List<BeaconArticleDetails>) {
        articles.apply {
            if (articleDetailsAdapter.count.isZero() && articles.size.isMoreThanOne()) {
                appendArticles(articles)
            }

            articleLoadingView.hide()
            articleCardStackView.show()
            articleDetailsAdapter.prependArticle(articles.last())
        }
    }

    private fun appendArticles(articles: List<BeaconArticleDetails>) {
        // Drops the last element, which showArticles prepends separately, and reverses the rest.
        articles.asSequence()
            .filterIndexed({ index, _ -> index < articles.lastIndex })
            .toList().asReversed()
            .also {
                articleDetailsAdapter.addAll(it)
            }
    }

    private fun showArticleNotFound() {
        articleLoadingView.hide()
        // Shows the message on the window's content root, then finishes with result code 2002
        // after 2000 ms.
        window.decorView.findViewById<ViewGroup>(android.R.id.content)
            .snack(stringResolver.cantFindError)
        Handler().postDelayed({
            finishWithResult(2002)
        }, 2000L)
    }

    private fun showArticleError() {
        articleLoadingView.hide()
        // With no cards left the activity finishes with 2002; otherwise the existing cards stay
        // and only a snackbar reports the failure.
        if (articleDetailsAdapter.isEmpty()) {
            finishWithResult(2002)
        } else {
            articleCardStackView.snack(stringResolver.docsArticleErrorText)
        }
    }

    private fun emitLinkClicked(url: String) {
        // Link clicks carry the linked ids of the adapter's first article, the front card.
        val linkedArticleIds = articleDetailsAdapter.getFirstArticle().linkedArticleIds
        viewModel.dispatch(ArticleLinkClickedEvent(url, linkedArticleIds))
    }

    companion object {

        /**
         * Intent extra key written by createIntent and read in onCreate.
         */
        private val ARTICLE_ID = "com.melvinia.beacon.ARTICLE_ID"

        fun createIntent(context: Context, articleId: String): Intent {
            val intent = Intent(context, BeaconArticleActivity::class.java)
            intent.putExtra(ARTICLE_ID, articleId)
            return intent
        }
    }
}
