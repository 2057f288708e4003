package com.melvinia.beacon.model

/**
 * An article suggestion set by the host app, either a docs article by id or a plain link.
 */
sealed class SuggestedArticle {

    abstract val isValid: Boolean

    data class SuggestedArticleWithId(val id: String) : SuggestedArticle() {
        override val isValid: Boolean get() = id.isNotBlank()
    }

    data class SuggestedArticleWithUrl(val title: String, val url: String) : SuggestedArticle() {
        override val isValid: Boolean get() = title.isNotBlank() && url.isNotBlank()
    }
}
