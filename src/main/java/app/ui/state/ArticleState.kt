/*
 * Closed set of article view states: five fixed objects plus one variant carrying the article id.
 */
package app.ui.state

import app.chat.contract.ViewState

sealed class ArticleState : ViewState {
    object Unknown : ArticleState()

    object Pending : ArticleState()

    object Ready : ArticleState()

    object Unavailable : ArticleState()

    object Cancelled : ArticleState()

    data class Article(val articleId: String) : ArticleState()
}
