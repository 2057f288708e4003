/*
 * Builds the home screen's article list from the suggestions in the datastore. Valid suggestions
 * are kept, capped at the suggestion limit and turned into ArticleApi values: id entries through a
 * repository lookup, URL entries by direct conversion. If no valid suggestion remains, the
 * repository's fallback articles are returned instead.
 */
package com.melvinia.beacon.internal.ui.domain.home.load

import app.data.store.BeaconRepository
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.model.SuggestedArticle
import timber.log.Timber

internal class HomeArticlesLoader(
    private val datastore: BeaconDatastore,
    private val repository: BeaconRepository,
    private val suggestionConverter: BeaconArticlesSuggestionConverter,
) {

    /**
     * The fallback is chosen when the list is empty after filtering, so a datastore holding only
     * invalid suggestions also gets fallback articles.
     */
    suspend fun loadSuggestedArticles(): List<ArticleApi> = datastore.suggestionArticles.takeValidSuggestions().let { list ->
        if (list.isEmpty()) {
            repository.fetchFallbackArticles()
        } else {
            mapSuggestedArticles(list)
        }
    }

    private fun List<SuggestedArticle>.takeValidSuggestions(): List<SuggestedArticle> {
        return filter { it.isValid }
            .toMutableList()
            .let { list ->
                if (list.size > Beacon.ARTICLE_SUGGESTION_LIMIT) {
                    Timber.w("You cannot suggest more than 5 articles. Leaving the first 5 on the list.")
                    // Keeps the leading entries in their datastore order and drops the rest.
                    list.subList(0, Beacon.ARTICLE_SUGGESTION_LIMIT)
                } else {
                    list
                }
            }
    }

    private suspend fun mapSuggestedArticles(list: List<SuggestedArticle>): List<ArticleApi> {
        // Id entries are fetched one after another inside map, so each adds a sequential
        // repository call, and the output keeps the input order.
        return list.map { article ->
            when (article) {
                is SuggestedArticle.SuggestedArticleWithId -> {
                    suggestionConverter.map(repository.getArticleDetails(article.id))
                }
                is SuggestedArticle.SuggestedArticleWithUrl -> {
                    suggestionConverter.map(article)
                }
            }
        }
    }

}
