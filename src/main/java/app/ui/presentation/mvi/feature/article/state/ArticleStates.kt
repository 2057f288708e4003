package app.ui.presentation.mvi.feature.article.state

import app.chat.contract.ViewState
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails

/**
 * The stack of opened articles, oldest first.
 */
internal data class ArticleLoadedState(val articles: List<BeaconArticleDetails>) : ViewState

/**
 * The requested article does not exist (HTTP 404).
 */
internal object ArticleNotFound : ViewState

/**
 * Loading an article failed for any other reason.
 */
internal class ArticleError(e: Throwable) : ViewState.ErrorState(e)
