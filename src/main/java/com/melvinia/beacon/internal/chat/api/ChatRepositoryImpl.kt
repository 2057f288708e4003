/*
 * Implements ChatDataSource by turning each chat operation into a ChatApiService call, building
 * request bodies where one is needed. Every call except getAvailableAgents sends a bearer header
 * made from the token in ChatDatastore, and most per-chat calls read the current chat id from that
 * same store, so both must be stored before those calls run. Chat events are fetched page by page
 * into one list. getAvailableAgents instead uses the beacon and install ids from BeaconDatastore.
 */
package com.melvinia.beacon.internal.chat.api

import app.chat.repository.ChatDatastore
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.chat.model.AddMessageBody
import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.StartChatBody
import com.melvinia.beacon.internal.chat.model.createRealtimeAuthRequestBody
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import java.io.FileNotFoundException

internal class ChatRepositoryImpl(
    private val datastore: BeaconDatastore,
    private val chatApiService: ChatApiService,
    private val chatDatastore: ChatDatastore,
    private val attachmentHelper: AttachmentManager
) : ChatDataSource {

    /**
     * The token is read again on every request, so a replaced token is used from the next call on.
     */
    private fun getAuthorizationHeader(): String =
        "Bearer ${chatDatastore.getChatToken()}"

    override suspend fun fetchChat(chatId: String) =
        chatApiService.getChat(
            header = getAuthorizationHeader(),
            chatId = chatId
        )

    override suspend fun authorizeRealtimeChannels(
        channelName: String,
        socketId: String
    ): Map<String, RealtimeChannelApi>? =
        chatApiService.pusherAuth(
            header = getAuthorizationHeader(),
            body = createRealtimeAuthRequestBody(
                channelName = channelName,
                socketId = socketId
            )
        )

    /**
     * Sends the opening message, the timeline events converted for the API and formId to
     * startChat; attachments always go out empty here, and a null formId is passed through
     * unchanged.
     */
    override suspend fun addTimelineEvents(
        id: String,
        initialMessage: String,
        timelineEvents: List<TimelineEvent>,
        formId: String?
    ): ChatEnvelopeApi? {
        val startChatBody =
            StartChatBody(
                initialMessage = initialMessage,
                timelineEvents = TimelineEvent.convertTimelineEventListForApi(
                    timelineEvents
                ),
                attachments = emptyList(),
                formId = formId
            )

        return chatApiService.startChat(
            getAuthorizationHeader(),
            id,
            startChatBody
        )
    }

    /**
     * Paging starts at page 1 with a fresh list, so each call returns the whole event history.
     */
    override suspend fun getChatEvents() =
        fetchChatEventsPaged(
            page = 1,
            aggregateList = mutableListOf()
        )

    // Fetches the given page and recurses while the server reports more pages.
    private suspend fun fetchChatEventsPaged(
        page: Int,
        aggregateList: MutableList<ChatEventApi>
    ): List<ChatEventApi> {
        val response = chatApiService.getChatEvents(
            header = getAuthorizationHeader(),
            chatId = chatDatastore.getChatId(),
            page = page
        )

        // An empty answer ends the paging with what was gathered so far.
        response ?: return aggregateList
        // Results build up in the one shared list, so a null response on a later page still
        // returns the earlier pages.
        aggregateList.addAll(response.results)

        // The next page number comes from the server's reported page, not a local counter: a
        // response for page 2 with more pages leads to a request for page 3.
        return if (response.pagination.hasMore()) {
            fetchChatEventsPaged(
                page = response.pagination.page + 1,
                aggregateList = aggregateList
            )
        } else {
            aggregateList
        }
    }

    override suspend fun getChatEvent(eventId: String) =
        chatApiService.getChatEvent(
            header = getAuthorizationHeader(),
            chatId = chatDatastore.getChatId(),
            eventId = eventId
        )

    override suspend fun addAttachment(
        chatId: String,
        attachment: ChatAttachment
    ): ChatEventApi? {
        // Without a local uri this fails before any upload is attempted.
        val uri = attachment.localUri ?: throw FileNotFoundException()

        val part = attachmentHelper.createFormPart(
            uri,
            attachment.name
        )

        return chatApiService.addAttachments(
            header = getAuthorizationHeader(),
            chatId = chatId,
            file = part
        )
    }

    override suspend fun addMessage(
        chatId: String,
        messageId: String,
        body: String,
        attachments: List<ChatAttachment>
    ): ChatEnvelopeApi? {
        // The arguments are positional, so their order must match AddMessageBody's constructor;
        // messageId is also sent separately to the API call.
        val addMessageBody = AddMessageBody(
            body,
            messageId,
            attachments
        )
        return chatApiService.addMessage(
            header = getAuthorizationHeader(),
            chatId = chatId,
            messageId = messageId,
            body = addMessageBody
        )
    }

    override suspend fun getAvailableAgents(): List<BeaconAgent>? {
        val beaconId: String = datastore.beaconId
        val installId: String = datastore.installId

        // A null response gives null, not an empty list.
        return chatApiService.availableAgents(beaconId, installId)?.agents
    }

    override suspend fun leaveChat(): ChatEnvelopeApi? =
        chatApiService.endChat(
            header = getAuthorizationHeader(),
            chatId = chatDatastore.getChatId()
        )

    override suspend fun sendBeaconClosedEvent() =
        chatApiService.sendBeaconClosedEvent(
            header = getAuthorizationHeader(),
            chatId = chatDatastore.getChatId()
        )

    /**
     * The count map is keyed by chat id: with chat id "c1" and results {"c1": 5}, this returns 5,
     * while a null response, null results or a missing key all return 0.
     */
    override suspend fun getEventCount() =
        chatApiService.getCount(
            header = getAuthorizationHeader(),
            chatId = chatDatastore.getChatId()
        )?.results?.get(chatDatastore.getChatId()) ?: 0L
}
