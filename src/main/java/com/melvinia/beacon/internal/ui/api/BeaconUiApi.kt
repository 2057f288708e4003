/*
 * Declares, as suspend functions, every request the screens make: docs articles and search, the
 * beacon config and custom fields, conversations, threads and replies, attachments, agents,
 * customer identification and push registration. Callers run them from coroutines, and an
 * implementation can suspend while it waits on the network. Paged methods take the page to fetch
 * rather than keeping a cursor, so callers track the page themselves.
 */
package com.melvinia.beacon.internal.ui.api

import app.ui.state.AttachmentResult
import app.ui.state.FormFieldValues
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.melvinia.beacon.model.BeaconUser
import java.io.FileNotFoundException
import java.io.IOException
import okhttp3.ResponseBody

/**
 * The API the screens talk to. BeaconUiApiImpl calls the servers; MockBeaconApi answers with
 * canned data.
 */
internal interface BeaconUiApi {

    /**
     * The list can mix doc previews and plain links, as ArticleApi allows.
     */
    @Throws(IOException::class)
    suspend fun getArticles(): List<ArticleApi>

    @Throws(IOException::class)
    suspend fun getArticleDetails(articleId: String): BeaconArticleDetails

    /**
     * page selects which page of search results to return for the same query.
     */
    @Throws(IOException::class)
    suspend fun searchArticles(query: String, page: Int): BeaconArticleSearchApi

    suspend fun sendReply(conversationId: String, message: String, attachmentIds: List<String>)

    /**
     * Callers can use BeaconConfig.isValid to tell whether the result names a beacon and carries a
     * colour.
     */
    @Throws(IOException::class)
    suspend fun getConfig(): BeaconConfig

    @Throws(IOException::class)
    suspend fun getCustomFields(): List<BeaconCustomField>

    suspend fun getSignedToken(name: String): String

    suspend fun subscribeToConversation(conversationId: String): Boolean

    /**
     * page selects which page of the conversation list to fetch.
     */
    @Throws(IOException::class)
    suspend fun fetchConversations(page: Int): BeaconConversationsApi

    @Throws(IOException::class)
    suspend fun getConversation(conversationId: String): BeaconConversation

    @Throws(IOException::class)
    suspend fun getConversationThreads(conversationId: String, page: Int): BeaconConversationThreadsApi

    suspend fun createConversation(
        fields: FormFieldValues,
        customFieldValues: List<BeaconCustomFieldValue>,
        timelineEvents: List<TimelineEvent>,
        metadata: Map<String, String>
    ): String

    /**
     * Can throw FileNotFoundException before any request when the attachment's file cannot be
     * opened.
     */
    @Throws(FileNotFoundException::class)
    suspend fun uploadAttachment(attachment: AttachmentResult): String

    /**
     * The returned ResponseBody holds an open stream, so the caller must close it after reading.
     * The same applies to downloadFile.
     */
    suspend fun getAttachment(url: String): ResponseBody

    @Throws(IOException::class)
    suspend fun getConversationCount(): Int

    @Throws(IOException::class)
    suspend fun getAgents(): List<BeaconAgent>

    /**
     * IdentifyCustomerUseCase calls this only for its effect: it ignores the returned status and
     * counts only an exception as failure.
     */
    suspend fun getCustomerStatus(user: BeaconUser): BeaconCustomerStatus

    suspend fun registerPushToken(pushToken: String): Boolean

    suspend fun downloadFile(conversationId: String, attachmentId: String): ResponseBody
}
