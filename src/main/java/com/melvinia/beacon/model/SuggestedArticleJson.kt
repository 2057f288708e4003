package com.melvinia.beacon.model

/**
 * Stored form of a SuggestedArticle: an id for articles, a title and url for links.
 */
data class SuggestedArticleJson(
    val id: String?,
    val title: String?,
    val url: String?
)
