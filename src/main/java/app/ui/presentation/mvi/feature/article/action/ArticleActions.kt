package app.ui.presentation.mvi.feature.article.action

import app.chat.contract.Action

/**
 * Load the article with this id and put it on top of the stack.
 */
internal data class ArticleRequestedEvent(val id: String) : Action

/**
 * A link in an article was tapped. articleIds maps the urls of the article's linked articles to
 * their ids, so those open in place.
 */
internal data class ArticleLinkClickedEvent(
    val url: String,
    val articleIds: Map<String, String>?
) : Action

/**
 * The top article card was closed.
 */
internal object ArticleSwipedEvent : Action
