/*
 * Implements BeaconUiApi by forwarding each operation to BeaconUiApiService, passing the beacon id
 * and, for customer-scoped calls, an authorization header rebuilt from the datastore on every
 * request. Results are handled in three ways. Calls that return a raw Response are checked for
 * success, and failures become HttpException, with 404 softened to false or zero in some methods.
 * Article search and details await a Call, store cookies from the successful response and rethrow
 * errors. The remaining calls return the service result directly. Public endpoints are reached
 * through full URLs formatted from templates with the beacon id.
 */
package com.melvinia.beacon.internal.ui.api

import app.ui.state.AttachmentResult
import app.ui.state.FormFieldValues
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.core.model.BeaconPushDevice
import com.melvinia.beacon.internal.core.model.BeaconPushToken
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.common.cookies.CookieParser
import com.melvinia.beacon.internal.ui.extensions.HTTP_NOT_FOUND
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyBody
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomerBody
import com.melvinia.beacon.internal.ui.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.melvinia.beacon.model.BeaconUser
import java.io.FileNotFoundException
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response
import ru.gildor.coroutines.retrofit.Result
import ru.gildor.coroutines.retrofit.awaitResult
import ru.gildor.coroutines.retrofit.getOrThrow

/**
 * Keeps no mutable state of its own: email, signature, auth type, install id, app id and beacon id
 * are all read from the datastore when a call is made, so datastore changes apply to the next
 * request.
 */
internal class BeaconUiApiImpl(
    private val datastore: BeaconDatastore,
    private val uiApiService: BeaconUiApiService,
    private val cookiePersister: CookieParser,
    private val attachmentHelper: AttachmentManager,
    private val articlesSuggestionConverter: BeaconArticlesSuggestionConverter
) : BeaconUiApi {

    /**
     * Each template has one %s that String.format fills with the beacon id, so beacon id "abc"
     * turns AGENTS_URL into ".../v1/abc/agents".
     */
    private val SUGGESTIONS_URL = "https://cdn.example/v1/%s/docs/suggestions"
    private val AGENTS_URL = "https://cdn.example/v1/%s/agents"
    private val BEACON_URL = "https://cdn.example/v1/%s"

    /**
     * The signature is used only when the auth type is not basic and the signature is non-empty;
     * otherwise the install id identifies the device. For example, email "a@b" with signature
     * "xyz" gives "Beacon Email=a@b,Signature=xyz", while basic auth gives "Beacon
     * Email=a@b,DeviceId=" followed by the install id.
     */
    private fun buildAuthHeader(): String {

        val email = datastore.email
        val signature = datastore.signature

        val deviceOrSignatureHeader = if (datastore.authType == BeaconAuthType.basic || signature.isEmpty()) {
            "DeviceId=${datastore.installId}"
        } else {
            "Signature=$signature"
        }

        return "Beacon Email=$email,$deviceOrSignatureHeader"
    }

    /**
     * Callers pass only unsuccessful responses, so this never returns true; its Boolean return
     * lets callers use it directly as their result.
     */
    private fun throwUnlessNotFound(response: Response<ResponseBody>): Boolean {
        return when (response.code()) {
            // a 404 is reported as false, any other failure is thrown
            HTTP_NOT_FOUND -> return false
            else -> throw HttpException(response)
        }
    }

    /**
     * The page number is passed through unchanged and the service result is returned as is.
     */
    override suspend fun fetchConversations(page: Int) =
        uiApiService.conversations(buildAuthHeader(), datastore.beaconId, page)

    @Throws(FileNotFoundException::class)
    override suspend fun uploadAttachment(attachment: AttachmentResult): String {
        val header = buildAuthHeader()
        val uri = attachment.getOriginalUriAsUri()
        // The multipart part is named "file" and is built from the attachment's original URI and
        // file name; a URI that cannot be opened surfaces as the declared FileNotFoundException.
        val multipart = attachmentHelper.createFormPart(uri, attachment.fileName, "file")

        val response = uiApiService.uploadAttachment(header, datastore.beaconId, multipart)

        if (response.isSuccessful) {
            // The uploaded attachment's id comes only from the Resource-Id response header; a
            // successful response without that header is still treated as an HttpException.
            return response.headers()["Resource-Id"] ?: throw HttpException(response)
        } else {
            throw HttpException(response)
        }
    }

    override suspend fun createConversation(
        formValues: FormFieldValues,
        customFields: List<BeaconCustomFieldValue>,
        events: List<TimelineEvent>,
        clientHeaders: Map<String, String>
    ): String {

        // Timeline events are converted to their API form before being placed in the request body.
        val timelineEvents = TimelineEvent.convertTimelineEventListForApi(events)

        val body = BeaconConversationBody(
            formValues.name,
            formValues.subject,
            formValues.message,
            customFields,
            formValues.attachments,
            timelineEvents,
            clientHeaders
        )

        val authHeader = buildAuthHeader()
        val response = uiApiService.createConversation(authHeader, datastore.beaconId, body)

        if (response.isSuccessful) {
            // The new conversation's id is read from the Resource-ID header; if it is absent, the
            // non-null assertion throws NullPointerException.
            return response.headers()["Resource-ID"]!!
        } else {
            throw HttpException(response)
        }
    }

    /**
     * The body carries name, company, job title, avatar and attributes; the email the server sees
     * is the datastore email inside the auth header. Only the status field of the reply is
     * returned.
     */
    override suspend fun getCustomerStatus(user: BeaconUser): BeaconCustomerStatus {
        val authHeader = buildAuthHeader()
        val body = BeaconCustomerBody(
            user.name,
            user.company,
            user.jobTitle,
            user.avatar,
            user.attributes
        )

        return uiApiService.identifyCustomer(authHeader, datastore.beaconId, body).status
    }

    override suspend fun searchArticles(query: String, page: Int): BeaconArticleSearchApi {
        // Article search sends no auth header, only the beacon id, query and page.
        val call: Call<BeaconArticleSearchApi> = uiApiService.search(datastore.beaconId, query, page)
        val result: Result<BeaconArticleSearchApi> = call.awaitResult()
        return when (result) {
            is Result.Ok -> {
                // Cookies are stored only on success, before the value is returned; both HTTP
                // error results and transport or parsing exceptions are rethrown to the caller.
                cookiePersister.storeCookies(result.response)
                result.value
            }
            is Result.Error -> throw result.exception
            is Result.Exception -> throw result.exception
        }
    }

    /**
     * Returns nothing; a reply counts as sent when no HttpException is thrown.
     */
    override suspend fun sendReply(conversationId: String, message: String, attachmentIds: List<String>) {
        val authHeader = buildAuthHeader()
        val body = BeaconConversationReplyBody(message, attachmentIds)

        val response = uiApiService.sendReply(authHeader, datastore.beaconId, conversationId, body)

        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    /**
     * Unlike getAttachment, this download is authorized and addressed by conversation and
     * attachment ids rather than a full URL.
     */
    override suspend fun downloadFile(conversationId: String, attachmentId: String): ResponseBody {
        return uiApiService.downloadThreadAttachment(buildAuthHeader(), datastore.beaconId, conversationId, attachmentId)
    }

    override suspend fun getArticleDetails(articleId: String): BeaconArticleDetails {
        val call: Call<BeaconArticleDetails> = uiApiService.article(datastore.beaconId, articleId)
        val result: Result<BeaconArticleDetails> = call.awaitResult()
        return when (result) {
            is Result.Ok -> {
                cookiePersister.storeCookies(result.response)
                result.value
            }
            is Result.Error -> throw result.exception
            is Result.Exception -> throw result.exception
        }
    }

    override suspend fun getArticles(): List<ArticleApi> {
        val url = String.format(SUGGESTIONS_URL, datastore.beaconId)

        val call: Call<BeaconArticlesSuggestionsApi> = uiApiService.suggestions(url)
        // getOrThrow throws on any error result; unlike search and details, no cookies are stored
        // here.
        val response = call.awaitResult().getOrThrow()
        // Each suggestion item is mapped through the converter, keeping the server's order.
        return response.items.map {
            articlesSuggestionConverter.map(it)
        }
    }

    override suspend fun getConversationThreads(
        conversationId: String,
        page: Int
    ): BeaconConversationThreadsApi {
        return uiApiService.conversationThreads(
            buildAuthHeader(),
            datastore.beaconId,
            conversationId,
            page
        )
    }

    override suspend fun subscribeToConversation(conversationId: String): Boolean {
        val device = BeaconPushDevice(datastore.installId)
        val authHeader = buildAuthHeader()
        val response = uiApiService.subscribeToConversation(authHeader, datastore.beaconId, conversationId, device)

        return if (response.isSuccessful) {
            // This branch is reached only on success, so it always yields true.
            response.isSuccessful
        } else {
            throwUnlessNotFound(response)
        }
    }

    override suspend fun getConfig(): BeaconConfig {
        val url = String.format(BEACON_URL, datastore.beaconId)
        // Config is fetched from the full beacon URL without an auth header.
        return uiApiService.beacon(url)
    }

    override suspend fun getSignedToken(name: String): String {
        val authHeader = buildAuthHeader()
        val installId = datastore.installId

        // The install id and the given name go with the request, and only the token string of the
        // reply is returned.
        return uiApiService.chatToken(
            authHeader,
            datastore.beaconId,
            installId,
            name).token
    }

    override suspend fun getConversationCount(): Int {

        val authHeader = buildAuthHeader()
        val response = uiApiService.conversationsCount(authHeader, datastore.beaconId)

        val count =
            if (response.isSuccessful) {
                val data = response.body()

                // A successful response with no body counts as zero conversations.
                data?.count ?: 0
            } else {
                when (response.code()) {
                    // A 404 is also read as zero, so a customer unknown to the server reports a
                    // count of 0 instead of an error.
                    HTTP_NOT_FOUND -> 0
                    else -> throw HttpException(response)
                }
            }

        return count
    }

    override suspend fun registerPushToken(pushToken: String): Boolean {
        val authHeader = buildAuthHeader()
        val beaconId = datastore.beaconId
        val installId = datastore.installId
        val appId = datastore.appId

        val pushTokenObject = BeaconPushToken(pushToken)
        // The token is registered against the app id and install id, so each install keeps its own
        // registration.
        val response = uiApiService.registerPushToken(authHeader, beaconId, appId, installId, pushTokenObject)

        // Same outcome as subscribeToConversation: true on success, false on 404, and any other status is
        // thrown.
        return if (response.isSuccessful) {
            response.isSuccessful
        } else {
            throwUnlessNotFound(response)
        }
    }

    override suspend fun getCustomFields(): List<BeaconCustomField> {
        // Custom fields are requested by beacon id alone, with no auth header; only the item list
        // is returned.
        val response = uiApiService.customFields(datastore.beaconId)
        return response.items
    }

    /**
     * The given URL is passed straight to the service with no auth header added.
     */
    override suspend fun getAttachment(url: String): ResponseBody {
        return uiApiService.downloadAttachment(url)
    }

    override suspend fun getAgents(): List<BeaconAgent> {
        // Agents come from the formatted AGENTS_URL, and only the item list is returned.
        val response = uiApiService.agents(String.format(AGENTS_URL, datastore.beaconId))
        return response.items
    }

    override suspend fun getConversation(
        conversationId: String
    ): BeaconConversation {
        val authHeader = buildAuthHeader()
        // The conversation is fetched with the current auth header, and the service result is
        // returned unchanged.
        return uiApiService.conversation(authHeader, datastore.beaconId, conversationId)
    }

    companion object
}
