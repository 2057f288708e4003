/*
 * Declares the UI layer's HTTP endpoints as a Retrofit interface, with a companion factory that
 * builds its implementation. create puts a caller-supplied OkHttpClient and Moshi behind a fixed
 * base URL, and each suspend method becomes one request whose relative path is resolved against
 * that base. Most calls take the Authorization header value and beacon id from the caller. Methods
 * returning Response hand back non-2xx statuses instead of throwing, while plain return types
 * throw HttpException.
 */
package com.melvinia.beacon.internal.ui.api

import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconPushDevice
import com.melvinia.beacon.internal.core.model.BeaconPushToken
import com.melvinia.beacon.internal.ui.model.BeaconAgentsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomerBody
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatusApi
import com.melvinia.beacon.internal.ui.model.TokenApi
import com.squareup.moshi.Moshi
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

internal interface BeaconUiApiService : BeaconApiService {

  /**
   * The companion is named, so callers can build the service through
   * BeaconUiApiService.create(...) or through ServiceFactory.
   */
  companion object ServiceFactory {

    /**
     * The trailing slash is required by Retrofit. The endpoint paths below have no leading slash,
     * so "{beaconId}/conversations" with id "abc" resolves to v1/abc/conversations and keeps the
     * v1 segment.
     */
    private var baseUrl: String = "https://beaconapi.melvinia.net/v1/"

    /**
     * Builds a new Retrofit instance on each call. Requests go through the supplied client, and
     * Moshi converts every typed request and response body.
     */
    fun create(okHttpClient: OkHttpClient, moshi: Moshi): BeaconUiApiService =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(BeaconUiApiService::class.java)
  }

  /**
   * Takes a full or relative URL instead of a path template and returns the decoded configuration.
   */
  @GET
  suspend fun beacon(@Url url: String): BeaconConfig

  /**
   * Retrofit URL-encodes path and query values, so a name containing spaces is sent encoded.
   */
  @GET("{beaconId}/chat/token")
  suspend fun chatToken(
    @Header("Authorization") header: String,
    @Path("beaconId") beaconId: String,
    @Query("deviceId") deviceId: String,
    @Query("name") name: String
  ): TokenApi

  /**
   * This is the only beacon-scoped endpoint here that sends no Authorization header.
   */
  @GET("{beaconId}/fields/contact-form")
  suspend fun customFields(@Path("beaconId") beaconId: String): BeaconCustomFieldApi

  /**
   * The page number goes in the query string, and a failing status throws instead of returning a
   * value.
   */
  @GET("{beaconId}/conversations")
  suspend fun conversations(
    @Header("Authorization") header: String,
    @Path("beaconId") beaconId: String,
    @Query("page") page: Int
  ): BeaconConversationsApi

  @GET("{beaconId}/conversations/{conversationId}")
  suspend fun conversation(
    @Header("Authorization") header: String,
    @Path("beaconId") beaconId: String,
    @Path("conversationId") conversationId: String
  ): BeaconConversation

  /**
   * Because the result is wrapped in Response, a non-2xx status comes back to the caller instead
   * of being thrown, and the body is null in that case.
   */
  @GET("{beaconId}/conversations/count")
  suspend fun conversationsCount(
    @Header("Authorization") header: String,
    @Path("beaconId") beaconId: String
  ): Response<BeaconConversationsCountApi>

  @GET("{beaconId}/conversations/{conversationId}/threads")
  suspend fun conversationThreads(
    @Header("Authorization") header: String,
    @Path("beaconId") beaconId: String,
    @Path("conversationId") conversationId: String,
    @Query("page") page: Int
  ): BeaconConversationThreadsApi


  @GET
  suspend fun agents(
    @Url url: String
  ): BeaconAgentsApi

  /**
   * Response<Void> carries only the status and headers, and no body is decoded.
   */
  @POST("{beaconId}/conversations")
  suspend fun createConversation(
    @Header("Authorization") header: String,
    @Path("beaconId") beaconId: String,
    @Body body: BeaconConversationBody
  ): Response<Void>

  @POST("{beaconId}/conversations/{conversationId}/reply")
  suspend fun sendReply(
      @Header("Authorization") header: String,
      @Path("beaconId") beaconId: String,
      @Path("conversationId") conversationId: String,
      @Body body: BeaconConversationReplyBody
  ): Response<Void>

  @Multipart
  @POST("{beaconId}/attachments")
  suspend fun uploadAttachment(
      @Header("Authorization") header: String,
      @Path("beaconId") beaconId: String,
      @Part file: MultipartBody.Part
  ): Response<Void>

  @PUT("{beaconId}/customers")
  suspend fun identifyCustomer(
    @Header("Authorization") header: String,
    @Path("beaconId") beaconId: String,
    @Body body: BeaconCustomerBody
  ): BeaconCustomerStatusApi

  /**
   * Downloads from an absolute or relative URL without an Authorization header, while the overload
   * below builds the path from ids.
   */
  @GET
  suspend fun downloadAttachment(@Url url: String): ResponseBody

  @GET("{beaconId}/attachments/{attachmentId}")
  suspend fun downloadAttachment(
    @Header("Authorization") header: String,
    @Path("beaconId") beaconId: String,
    @Path("attachmentId") attachmentId: String
  ): ResponseBody

  @GET("{beaconId}/conversations/{conversationId}/attachments/{attachmentId}")
  suspend fun downloadThreadAttachment(
    @Header("Authorization") header: String,
    @Path("beaconId") beaconId: String,
    @Path("conversationId") conversationId: String,
    @Path("attachmentId") attachmentId: String
  ): ResponseBody

  /**
   * A raw ResponseBody inside Response lets the caller check the status without a Moshi model, and
   * the caller must close that body.
   */
  @PUT("{beaconId}/conversations/{conversationId}/mobile-subscriber")
  suspend fun subscribeToConversation(
    @Header("Authorization") header: String,
    @Path("beaconId") beaconId: String,
    @Path("conversationId") conversationId: String,
    @Body body: BeaconPushDevice
  ): Response<ResponseBody>

  /**
   * The appId argument fills the {vendorId} path segment.
   */
  @PUT("{beaconId}/mobile-apps/{vendorId}/push-tokens/{deviceId}")
  suspend fun registerPushToken(
      @Header("Authorization") header: String,
      @Path("beaconId") beaconId: String,
      @Path("vendorId") appId: String,
      @Path("deviceId") deviceId: String,
      @Body body: BeaconPushToken
  ): Response<ResponseBody>


}
