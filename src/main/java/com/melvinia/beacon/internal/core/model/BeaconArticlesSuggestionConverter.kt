/*
 * Three overloads map server suggestion items, fetched article details and the host app's
 * suggested links onto ArticleApi.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.SuggestedArticle

/**
 * Turns suggestions from the server or the host app into ArticleApi values.
 */
internal class BeaconArticlesSuggestionConverter {

    fun map(item: BeaconArticlesSuggestionsApi.Item): ArticleApi = with(item.suggestion) {
        // Only the type "link" gives a link. Any other type, even empty, gives a doc preview, with
        // null fields turned into empty strings and preview kept nullable.
        if (item.type == LINK_TYPE) {
            ArticleApi.ArticleLink(url.orEmpty(), text.orEmpty())
        } else {
            ArticleApi.ArticleDocPreview(id.orEmpty(), name.orEmpty(), preview, url.orEmpty())
        }
    }

    fun map(article: BeaconArticleDetails): ArticleApi =
        ArticleApi.ArticleDocPreview(article.id, article.name, null, article.url)

    fun map(article: SuggestedArticle.SuggestedArticleWithUrl): ArticleApi =
        ArticleApi.ArticleLink(article.url, article.title)

    companion object {
        private const val LINK_TYPE = "link"
    }
}
