package com.melvinia.beacon.internal.chat.model

import android.net.Uri
import com.melvinia.beacon.internal.core.model.BeaconPaging
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.TimelineEventApi

/*
 * JSON bodies of the chat API. Moshi reads them reflectively, so a property name is its JSON key,
 * Kotlin defaults are not applied to parsed bodies and dates travel as ISO-8601 text.
 */

/**
 * A chat participant: the customer, an agent or the help bot.
 */
data class UserApi(
    val id: Long?,
    val type: AuthorType? = null,
    val displayName: String? = null,
    val initials: String? = null,
    val photo: String? = null
)

/**
 * One chat event. Getters without a field are not part of the JSON.
 */
data class ChatEventApi(
    val id: String,
    val type: ChatEventType,
    val body: String = "",
    val author: UserApi? = null,
    val attachments: List<ChatAttachment>? = null,
    val unfurledMedia: List<UnfurledMedia>? = null,
    val createdAt: String? = null
) {
    val isTypingEvent: Boolean
        get() = type == ChatEventType.isTypingMessage

    val isAgentEvent: Boolean
        get() = author?.type == AuthorType.agent
}

/**
 * localUri is the file on this device; it is transient, so it never goes to or comes from the
 * server.
 */
data class ChatAttachment(
    val id: String,
    val name: String,
    val url: String,
    val size: Long,
    val type: String,
    val thumbnailUrl: ThumbnailUrl? = null,
    @Transient val localUri: Uri? = null
)

data class ThumbnailUrl(
    val url: String? = null
)

/**
 * A link preview the server made from a url in a message.
 */
data class UnfurledMedia(
    val url: String,
    val type: String? = null,
    val title: String? = null,
    val description: String? = null,
    val thumbnailUrl: String? = null,
    val mime: String? = null,
    val html: String? = null
)

/**
 * A chat as the server holds it. pusherPrivate and pusherPresence name its realtime channels.
 */
data class ChatEnvelopeApi(
    val id: String,
    val customer: UserApi,
    val attachmentCount: Int = 0,
    val messagesCount: Int = 0,
    val unreadMessages: Int = 0,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val endedAt: String? = null,
    val pusherPresence: String = "",
    val pusherPrivate: String = "",
    val lastEventId: Long? = null
)

internal data class StartChatBody(
    val initialMessage: String,
    val timelineEvents: List<TimelineEventApi>,
    val attachments: List<ChatAttachment>,
    val formId: String?
)

data class AddMessageBody(
    val body: String,
    val id: String,
    val attachments: List<ChatAttachment>
)

internal data class AgentsApi(
    val agents: List<BeaconAgent>?
)

/**
 * Event counts keyed by chat id.
 */
data class ChatCountResponse(
    val results: Map<String, Long>?
)

internal data class ChatEventsResponseApi(
    val results: List<ChatEventApi>,
    val pagination: BeaconPaging
)

data class ErrorApi(
    val status: Int,
    val message: String?
) {
    /**
     * A body without a status (an empty object, say) is not a usable error.
     */
    fun isValid(): Boolean = status > 0
}

fun invalidErrorApi(): ErrorApi = ErrorApi(0, null)

fun unknownErrorApi(): ErrorApi = ErrorApi(-1, "Unknown error")
