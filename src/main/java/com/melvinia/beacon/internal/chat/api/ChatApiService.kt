/*
 * Describes the chat HTTP API as a Retrofit interface and builds its implementation. Each suspend
 * method maps to one endpoint, filling path segments and query values from its parameters and
 * serializing any request body with Moshi. Callers pass the full Authorization header value.
 * availableAgents is the only call without one and sends a device id instead. createService binds
 * the interface to a supplied OkHttp client, so timeouts, interceptors and logging come from that
 * client.
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.AddMessageBody
import com.melvinia.beacon.internal.chat.model.AgentsApi
import com.melvinia.beacon.internal.chat.model.ChatCountResponse
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventsResponseApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.StartChatBody
import com.melvinia.beacon.internal.chat.model.UserApi
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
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

/**
 * Every return type is nullable, so callers must handle a null body. For suspend functions like
 * these, Retrofit throws HttpException on a non-2xx status instead of returning a value.
 */
internal interface ChatApiService {

    /**
     * The same chat path serves a GET to read a chat and a PUT with a StartChatBody to start it.
     * The other chat calls sit under it as sub-paths such as leave, events, attachments and
     * messages.
     */
    @GET("v1/chats/{chatId}")
    suspend fun getChat(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String
    ): ChatEnvelopeApi?

    @PUT("v1/chats/{chatId}")
    suspend fun startChat(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String,
        @Body body: StartChatBody
    ): ChatEnvelopeApi?

    @PUT("v1/chats/{chatId}/leave")
    suspend fun endChat(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String
    ): ChatEnvelopeApi?

    @GET("v1/chats/{chatId}/events/count")
    suspend fun getCount(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String
    ): ChatCountResponse?

    @Multipart
    @POST("v1/chats/{chatId}/attachments")
    suspend fun addAttachments(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String,
        @Part file: MultipartBody.Part
    ): ChatEventApi?

    @GET("v1/chats/{chatId}/events/{eventId}")
    suspend fun getChatEvent(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String,
        @Path("eventId") eventId: String
    ): ChatEventApi?

    @GET("v1/chats/{chatId}/events")
    suspend fun getChatEvents(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String,
        @Query("page") page: Int
    ): ChatEventsResponseApi?

    @PUT("v1/chats/{chatId}/messages/{messageId}")
    suspend fun addMessage(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body body: AddMessageBody
    ): ChatEnvelopeApi?

    @GET("v2/beacon/{beaconId}/agents")
    suspend fun availableAgents(
        @Path("beaconId") beaconId: String,
        @Query("deviceId") deviceId: String
    ): AgentsApi?

    @PUT("v1/chats/{chatId}/beacon-closed")
    suspend fun sendBeaconClosedEvent(
        @Header("Authorization") header: String,
        @Path("chatId") chatId: String
    ): UserApi?

    @POST("v1/pusher/auth")
    suspend fun pusherAuth(
        @Header("Authorization") header: String,
        @Body body: RequestBody
    ): Map<String, RealtimeChannelApi>?

    companion object {
        // Each call builds a new Retrofit instance and a new service.
        fun createService(okHttpClient: OkHttpClient): ChatApiService {
            // The base URL ends in a slash, as Retrofit requires, and the relative paths above are
            // resolved against it. MoshiConverterFactory.create() builds its own default Moshi,
            // separate from the one in ChatApiMoshi.
            val retrofit = Retrofit.Builder()
                .baseUrl("https://chatapi.example/")
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create())
                .build()

            // create returns a runtime proxy that turns each annotated method call into an HTTP
            // request.
            return retrofit.create(ChatApiService::class.java)
        }
    }
}
