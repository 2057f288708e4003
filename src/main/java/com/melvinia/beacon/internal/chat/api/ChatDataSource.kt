/*
 * Declares the suspending chat operations, which return API models or UI models such as
 * BeaconAgent. fetchChat, addAttachment, addMessage and addTimelineEvents take a chat id. The
 * event, leave, agents and beacon-closed calls take none, which leaves the implementation to
 * decide which chat they act on.
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.TimelineEvent

internal interface ChatDataSource {
    /**
     * Every result is nullable. addMessage defaults to no attachments, and addTimelineEvents
     * accepts a null formId.
     */
    suspend fun fetchChat(chatId: String): ChatEnvelopeApi?

    suspend fun addAttachment(
        chatId: String,
        attachment: ChatAttachment
    ): ChatEventApi?

    suspend fun addMessage(
        chatId: String,
        messageId: String,
        body: String,
        attachments: List<ChatAttachment> = emptyList()
    ): ChatEnvelopeApi?

    suspend fun addTimelineEvents(
        chatId: String,
        initialMessage: String,
        timelineEvents: List<TimelineEvent>,
        formId: String?
    ): ChatEnvelopeApi?

    suspend fun authorizeRealtimeChannels(
        channelName: String,
        socketId: String
    ): Map<String, RealtimeChannelApi>?

    suspend fun getChatEvent(eventId: String): ChatEventApi?

    suspend fun getChatEvents(): List<ChatEventApi>?

    suspend fun getEventCount(): Long?

    suspend fun leaveChat(): ChatEnvelopeApi?

    suspend fun getAvailableAgents(): List<BeaconAgent>?

    suspend fun sendBeaconClosedEvent(): UserApi?
}
