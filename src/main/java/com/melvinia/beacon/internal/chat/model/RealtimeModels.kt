package com.melvinia.beacon.internal.chat.model

import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * The server's answer for one channel of a realtime auth request.
 */
data class RealtimeChannelApi(
    val status: Int,
    val data: RealtimeChannelDataApi
)

/**
 * Written back to the Pusher client as the channel authorization, so the keys are those of the
 * Pusher protocol; channel_data is only present for presence channels.
 */
data class RealtimeChannelDataApi(
    val auth: String,
    val channel_data: String? = null
)

/**
 * The JSON the realtime auth endpoint takes: the channel to join and the socket asking for it.
 */
fun createRealtimeAuthRequestBody(channelName: String, socketId: String): RequestBody =
    RequestBody.create(
        MediaType.get("application/json; charset=utf-8"),
        JSONObject()
            .put("channelName", channelName)
            .put("socketId", socketId)
            .toString()
    )

/**
 * Body of the message, chat and event realtime events.
 */
data class RealTimeEventApiWrapper(
    val data: RealTimeEventApi?
)

data class RealTimeEventApi(
    val action: String?,
    val chatId: String?,
    val eventId: String?
)

data class RealTimeTypingEvent(
    val user: UserApi?,
    val isNote: Boolean
)

/**
 * The realtime event names the chat listens to. Typing events come from the agent's client, so
 * they carry Pusher's client- prefix.
 */
enum class EventType(val eventName: String) {
    MESSAGE_ADDED("message.added"),
    MESSAGE_UPDATED("message.updated"),
    AGENT_JOINED("agent.joined"),
    CHAT_ENDED("chat.ended"),
    CHAT_ENDED_INACTIVE("chat.ended.inactive"),
    EVENT_ADDED("event.added"),
    CUSTOMER_INACTIVE("customer.inactive"),
    USER_TYPING("client-user.typing"),
    USER_STOPPED_TYPING("client-user.stopped-typing"),
    UNKNOWN("");

    companion object {
        fun fromEventName(eventName: String): EventType =
            values().firstOrNull { it != UNKNOWN && it.eventName == eventName } ?: UNKNOWN

        /**
         * Every name to bind on a channel.
         */
        fun eventNames(): Array<String> =
            values().filter { it != UNKNOWN }.map { it.eventName }.toTypedArray()
    }
}

/**
 * The action of an event.added realtime event.
 */
enum class EventAction(val actionName: String) {
    AGENT_DISCONNECTED("agent_disconnected"),
    UNKNOWN("");

    companion object {
        fun fromActionName(actionName: String): EventAction =
            values().firstOrNull { it != UNKNOWN && it.actionName == actionName } ?: UNKNOWN
    }
}
