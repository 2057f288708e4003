/*
 * Sealed set of search states; Loading and Error keep the searchTerm, and result pages carry a
 * hasMore flag.
 */
package com.melvinia.beacon.internal.ui.model

internal sealed class SearchResult {

    object Idle : SearchResult()

    object Cleared : SearchResult()

    data class Loading(
        val searchTerm: String
    ) : SearchResult()

    object LoadingMore : SearchResult()

    object Empty : SearchResult()

    data class Error(
        val searchTerm: String
    ) : SearchResult()

    object ErrorLoadingMore : SearchResult()

    data class Initial(
        val items: List<ArticleUI>,
        val hasMore: Boolean
    ) : SearchResult()

    /**
     * Same fields as Initial; the separate type marks a later page apart from the first.
     */
    data class More(
        val items: List<ArticleUI>,
        val hasMore: Boolean
    ) : SearchResult()
}
