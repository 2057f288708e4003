package com.melvinia.beacon.internal.core.model

/**
 * An article as the docs endpoints return it: a docs article preview, or a plain link from the
 * suggestions. Related articles carry no preview.
 */
sealed class ArticleApi {

    data class ArticleDocPreview(
        val id: String = "",
        val name: String = "",
        val preview: String? = null,
        val url: String = ""
    ) : ArticleApi()

    data class ArticleLink(
        val url: String = "",
        val text: String = ""
    ) : ArticleApi()
}
