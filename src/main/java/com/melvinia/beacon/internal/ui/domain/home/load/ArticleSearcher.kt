/*
 * Turns a paged repository search into a SearchResult for the UI and treats page 1 differently
 * from later pages. Only page 1 is tracked, and only page 1 can come back as Empty.
 */
package com.melvinia.beacon.internal.ui.domain.home.load

import app.data.store.BeaconRepository
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.ui.model.ArticleUI
import com.melvinia.beacon.internal.ui.model.SearchResult
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import app.beacon.internal.core.data.analytics.tracking.ChatTracker

internal class ArticleSearcher(
        private val repository: BeaconRepository,
        private val tracker: ChatTracker) {

    suspend fun search(query: String, page: Int = 1): SearchResult {
        // Only page 1 records a search event, so loading further pages of the same query tracks
        // nothing more.
        if (page.isFirstPage()) tracker.track(TimelineEvent.Search(query = query))

        val results = repository.search(query, page)
        return when {
            // This check must come before the Initial branch, since page 1 meets both; an empty
            // later page falls through to More with an empty list.
            page.isFirstPage() && results.items.isEmpty() -> SearchResult.Empty
            page.isFirstPage() -> SearchResult.Initial(results.items.toArticleDocUis(), results.paging.hasMore())
            else -> SearchResult.More(results.items.toArticleDocUis(), results.paging.hasMore())
        }
    }

    private fun Int.isFirstPage() = this == 1

    private fun List<ArticleApi.ArticleDocPreview>.toArticleDocUis() = this.map { ArticleUI.fromArticleSearch(it) }
}
