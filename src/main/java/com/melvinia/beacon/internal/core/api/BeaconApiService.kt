/*
 * Declares the docs requests for Retrofit, and create builds the implementation on the given
 * OkHttpClient with the base API URL and a Moshi converter. Each method returns an unexecuted Call
 * for the caller to execute or enqueue. search and article fill the beacon id into a path relative
 * to the base URL.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BuildConfig
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The docs endpoints, as blocking or enqueued Calls. Sent without the auth header.
 */
internal interface BeaconApiService {

    companion object Factory {

        @JvmStatic
        fun create(okHttpClient: OkHttpClient): BeaconApiService =
            Retrofit.Builder()
                .baseUrl(BuildConfig.BASE_API_URL)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().build()))
                .build()
                .create(BeaconApiService::class.java)
    }

    @GET("{beaconId}/docs/search")
    fun search(
        @Path("beaconId") beaconId: String,
        @Query("query") query: String,
        @Query("page") page: Int
    ): Call<BeaconArticleSearchApi>

    @GET("{beaconId}/docs/{articleId}")
    fun article(
        @Path("beaconId") beaconId: String,
        @Path("articleId") articleId: String
    ): Call<BeaconArticleDetails>

    @GET
    fun suggestions(@Url url: String): Call<BeaconArticlesSuggestionsApi>
}
