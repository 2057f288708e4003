/*
 * Reads the beacon id from the datastore on each call and runs the matching BeaconApiService
 * request through executeOrThrow. Suggestion items are mapped to ArticleApi through the converter,
 * while search and article results come back as parsed.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.BuildConfig
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import retrofit2.Call
import retrofit2.HttpException

/**
 * Blocking docs calls for the public BeaconRepository. Each call runs on the caller's thread and
 * throws HttpException for a failed response.
 */
internal class CoreApiClient(
    private val datastore: BeaconDatastore,
    private val service: BeaconApiService
) {

    private val converter = BeaconArticlesSuggestionConverter()

    fun getSuggestions(): List<ArticleApi> {
        // With beacon id abc, the URL is the cloud-front base followed by abc/docs/suggestions.
        // Being a whole URL, it replaces the service's base URL.
        val url = String.format(SUGGESTIONS_URL, datastore.beaconId)
        return service.suggestions(url).executeOrThrow().items.map { converter.map(it) }
    }

    /**
     * Returns the first page of results.
     */
    fun searchArticles(query: String): List<ArticleApi.ArticleDocPreview> =
        service.search(datastore.beaconId, query, 1).executeOrThrow().items

    fun getArticleById(articleId: String): BeaconArticleDetails =
        service.article(datastore.beaconId, articleId).executeOrThrow()

    private fun <T> Call<T>.executeOrThrow(): T {
        val response = execute()
        // A failed status throws HttpException, and so does a successful response without a body.
        // Network errors from execute propagate as IOException.
        return response.body().takeIf { response.isSuccessful } ?: throw HttpException(response)
    }

    companion object {
        private const val SUGGESTIONS_URL = BuildConfig.BASE_API_CLOUD_FRONT_URL + "%s/docs/suggestions"
    }
}
