/*
 * A search screen that shows a search box above a paged list of article cards, and switches
 * between a skeleton loading state, results, an empty message and an error message. setUpSearch
 * must run before the show methods, because it creates the scroll listener, the adapter and the
 * skeleton helper that they use. A search starts from the keyboard's search action, from a
 * hardware Enter, or from the scroll listener asking for a further page, and each one passes the
 * current text and a page number to onSearch.
 */
package com.melvinia.beacon.internal.ui.domain.home

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.KoinAccess
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.pagination.EndlessScrollListener
import com.melvinia.beacon.internal.ui.common.widget.ListPaddingDecoration
import com.melvinia.beacon.internal.ui.common.widget.recyclerview.SkeletonLoadingHelper
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColour
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.hideKeyboard
import com.melvinia.beacon.internal.ui.extensions.moveCursorToEnd
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.ArticleUI
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_answers.view.*

internal class AnswersView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAccess {
    private val stringResolver: BeaconStrings by getKoin().rootScope.inject()

    private val colours: BeaconColours by getKoin().rootScope.inject()

    // These three are assigned only in setUpSearch, so any method that reads one before then
    // throws UninitializedPropertyAccessException.
    private lateinit var moreItemsScrollListener: EndlessScrollListener
    private lateinit var articleAdapter: ArticleAdapter
    private lateinit var skeletonLoadingHelper: SkeletonLoadingHelper

    private fun applyBeaconColourToAppbar() {
        answersAppbarSearchContainer.applyBeaconColour(colours)
    }

    private fun updateSearchHint() {
        answersSearchView.hint = stringResolver.searchLabel
    }

    // Every results, empty and error state calls this, so no skeleton stays on screen and the
    // scroll listener's state is reset before new content is shown.
    private fun resetLoadingState() {
        skeletonLoadingHelper.hide()
        moreItemsScrollListener.resetState()
    }

    fun showLoadingMore() {
        articleAdapter.showLoadingMore()
    }

    // Shows the skeleton in the list and hides any message, while the typed term stays in the box
    // with the cursor at its end.
    fun startSearch(searchTerm: String) {
        applyBeaconColourToAppbar()
        answersSearchView.setText(searchTerm)
        answersSearchView.moveCursorToEnd()

        skeletonLoadingHelper.show()

        answersArticleRecycler.show()
        answersMessageView.hide()
    }

    fun showArticles(articles: List<ArticleUI>) {
        applyBeaconColourToAppbar()
        updateSearchHint()
        answersMessageView.hide()
        answersArticleRecycler.show()

        resetLoadingState()

        articleAdapter.clear()
        articleAdapter.appendItems(articles)
    }

    // Appends to the list already shown, unlike showArticlePage. For example, hasMorePages = false
    // with showFooter = true gives updateFooter(true), and the listener is disabled so scrolling
    // asks for no more pages.
    fun showMoreArticles(articles: List<ArticleUI>, hasMorePages: Boolean, showFooter: Boolean) {
        // As in showArticlePage, the footer comes only after the last page; else the loading row
        // goes.
        articleAdapter.updateFooter(hasMoreResults = showFooter && !hasMorePages)

        if (!hasMorePages) {
            moreItemsScrollListener.disable()
        } else {
            // The listener is told the load has ended, so a later scroll can ask for the next
            // page.
            moreItemsScrollListener.onLoadFinished()
        }

        articleAdapter.appendItems(articles)
    }

    fun showError(retry: () -> Unit) {
        answersArticleRecycler.hide()
        resetLoadingState()

        answersMessageView.showError(
            title = stringResolver.nothingFound,
            description = stringResolver.docsSearchErrorText,
            retry = retry
        )
    }

    fun setUpSearch(
        onSearch: (String, Int) -> Unit,
        onSearchTextCleared: () -> Unit,
        articleClick: (ArticleUI) -> Unit,
        getInTouchClick: () -> Unit
    ) {
        // The cursor stays hidden until the box gains focus; the focus listener below shows it.
        answersSearchView.isCursorVisible = false

        // Search on the keyboard's search action or on a hardware Enter key press
        answersSearchView.setOnEditorActionListener { _, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    // A search typed by the user always asks for page 1; later pages come only
                    // from the scroll listener.
                    onSearch(answersSearchView.text.toString(), 1)
                    answersSearchView.hideKeyboard()
                    true
                }

                EditorInfo.IME_NULL -> {
                    // Only an Enter key event is handled, and it searches once, on key down; the
                    // key up of the same press is consumed. Without a key event it is unhandled.
                    if (event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            onSearch(answersSearchView.text.toString(), 1)
                            answersSearchView.hideKeyboard()
                        }
                        true
                    } else {
                        false
                    }
                }

                else -> false
            }
        }

        answersSearchView.setOnFocusChangeListener { _, b -> answersSearchView.isCursorVisible = b }

        // The same instance is given to the scroll listener and to the recycler, so the listener
        // reads positions from the list actually on screen.
        val layoutManager = LinearLayoutManager(context)
        moreItemsScrollListener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                val searchTerm = answersSearchView.text.toString()
                // A blank box asks for no more pages, so clearing the text stops paging requests.
                if (searchTerm.isNotBlank()) {
                    onSearch(searchTerm, page)
                }
            }
        }

        articleAdapter = ArticleAdapter(articleClick, getInTouchClick)

        answersArticleRecycler.apply {
            adapter = articleAdapter
            this.layoutManager = layoutManager
            addItemDecoration(
                ListPaddingDecoration(
                    context,
                    R.dimen.hs_beacon_card_list_item_gap,
                    R.dimen.hs_beacon_card_list_first_item_top_margin,
                    R.dimen.hs_beacon_card_list_last_item_bottom_margin
                )
            )
            applyBeaconColour(colours)

            addOnScrollListener(moreItemsScrollListener)
        }

        // Built after the adapter exists, since the helper takes both the recycler and the
        // adapter.
        skeletonLoadingHelper = SkeletonLoadingHelper(answersArticleRecycler, articleAdapter)

        answersSearchView.setOnClearListener { onSearchTextCleared() }
    }

    fun showEmpty(showAsk: Boolean, gotoAsk: () -> Unit) {
        applyBeaconColourToAppbar()

        answersArticleRecycler.hide()
        resetLoadingState()

        // With showAsk, the description joins three strings with single spaces and ends with the
        // ask label, which the action button also uses.
        if (showAsk) {
            answersMessageView.showEmpty(
                title = stringResolver.nothingFound,
                description = "${stringResolver.docsSearchEmptyText} ${stringResolver.tryBroaderTermMessage} ${stringResolver.askLabel}",
                actionButtonText = stringResolver.askLabel,
                actionOnClick = { gotoAsk() }
            )
        } else {
            answersMessageView.showEmpty(
                title = stringResolver.nothingFound,
                description = stringResolver.docsSearchEmptyText
            )
        }
    }

    fun hideLoadingMore() {
        articleAdapter.updateFooter(false)
    }

    // Replaces the list with the first page. The listener is disabled and the footer is shown only
    // when no pages follow; otherwise the listener stays enabled after the reset, ready for the
    // next page.
    fun showArticlePage(articles: List<ArticleUI>, hasMorePages: Boolean, showFooter: Boolean) {
        applyBeaconColourToAppbar()
        answersMessageView.hide()
        answersArticleRecycler.show()

        resetLoadingState()

        articleAdapter.clear()

        if (!hasMorePages) {
            moreItemsScrollListener.disable()

            if (showFooter) {
                articleAdapter.showFooter()
            }
        }

        articleAdapter.appendItems(articles)
    }

    // The layout is inflated into this view here, so the search box and list exist only after this
    // point; the hint and colour are applied at once, and the show methods apply them again.
    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_answers, this)
        updateSearchHint()
        applyBeaconColourToAppbar()
    }
}
