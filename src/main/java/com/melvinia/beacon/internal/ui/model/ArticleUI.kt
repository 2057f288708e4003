package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.ArticleApi

/**
 * An article row on the home screen: a docs article, or a link opened in the browser.
 */
internal sealed class ArticleUI {

    companion object {
        fun fromApi(article: ArticleApi): ArticleUI = when (article) {
            is ArticleApi.ArticleDocPreview -> fromArticleSearch(article)
            is ArticleApi.ArticleLink -> ArticleLinkUI(article.text, article.url)
        }

        fun fromArticleSearch(article: ArticleApi.ArticleDocPreview): ArticleUI =
            ArticleDocUI(article.id, article.name, article.preview.orEmpty())
    }
}

internal data class ArticleDocUI(
    val id: String,
    val title: String,
    val preview: String
) : ArticleUI()

internal data class ArticleLinkUI(
    val title: String,
    val url: String
) : ArticleUI()
