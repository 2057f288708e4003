/*
 * Turns a realtime event name and its JSON body into a RealtimeEventData value. parse maps the
 * name to an EventType and hands the body to a helper for that type. Each helper decodes with one
 * of three Moshi adapters and checks the fields it needs, returning ParsingError when one is
 * missing. An IOException from decoding is caught in parse, logged and turned into ParsingError,
 * and event types with no route give Unsupported. The adapters are the only state, so one instance
 * can serve repeated calls.
 */
package app.realtime

import com.melvinia.beacon.internal.chat.common.ChatState.ChatStateReason
import com.melvinia.beacon.internal.chat.model.EventAction
import com.melvinia.beacon.internal.chat.model.EventType
import com.melvinia.beacon.internal.chat.model.RealTimeEventApiWrapper
import com.melvinia.beacon.internal.chat.model.RealTimeTypingEvent
import com.melvinia.beacon.internal.chat.model.RealtimeEventData
import com.melvinia.beacon.internal.chat.model.UserApi
import com.squareup.moshi.Moshi
import java.io.IOException
import timber.log.Timber

class RealtimeEventParser(moshi: Moshi = Moshi.Builder().build()) {

    /**
     * Adapters are built once in the constructor and reused by every parse call.
     */
    private val wrapperAdapter = moshi.adapter(RealTimeEventApiWrapper::class.java)
    private val userAdapter = moshi.adapter(UserApi::class.java)
    private val typingEventAdapter = moshi.adapter(RealTimeTypingEvent::class.java)

    @Throws(IOException::class)
    private fun parseAgentJoined(json: String): RealtimeEventData {
        val agentApi = userAdapter.fromJson(json)
        // The agent counts as joined only when it has an id. A body that is the JSON literal null
        // decodes to null and also gives ParsingError.
        return if (agentApi?.id != null) {
            RealtimeEventData.AgentJoined(agentApi)
        } else {
            RealtimeEventData.ParsingError
        }
    }

    @Throws(IOException::class)
    private fun parseChatEnded(json: String, eventType: EventType): RealtimeEventData {
        // A chat id that is null or empty is treated as missing.
        val chatId = extractChatId(json)
        return if (chatId.isNullOrEmpty()) {
            RealtimeEventData.ParsingError
        } else {
            // Only the inactive variant maps to STALE_USER_ACTIVITY. CHAT_ENDED, the other type
            // parse routes here, gives AGENT_END_CHAT.
            val reason = if (eventType == EventType.CHAT_ENDED_INACTIVE) {
                ChatStateReason.STALE_USER_ACTIVITY
            } else {
                ChatStateReason.AGENT_END_CHAT
            }
            RealtimeEventData.EndChat(chatId, reason)
        }
    }

    @Throws(IOException::class)
    private fun parseTyping(json: String, isTyping: Boolean): RealtimeEventData {
        val typingEvent = typingEventAdapter.fromJson(json)

        // Only the presence of user is checked. isNote is passed on unchanged in both the typing
        // and stopped-typing results.
        return if (typingEvent?.user != null) {
            if (isTyping) {
                RealtimeEventData.AgentTyping(typingEvent.isNote)
            } else {
                RealtimeEventData.AgentTypingStopped(typingEvent.isNote)
            }
        } else {
            RealtimeEventData.ParsingError
        }
    }

    @Throws(IOException::class)
    private fun parseEventAdded(json: String): RealtimeEventData {
        val payload = wrapperAdapter.fromJson(json)

        val action = payload?.data?.action
        val chatId = payload?.data?.chatId

        // Unlike parseMessage, this checks only for null, so an empty action or chat id still gets
        // past this test.
        return if (action == null || chatId == null) {
            RealtimeEventData.ParsingError
        } else {
            // A well-formed payload with any action other than AGENT_DISCONNECTED gives
            // Unsupported, not ParsingError.
            when (EventAction.fromActionName(action)) {
                EventAction.AGENT_DISCONNECTED -> RealtimeEventData.AgentLeft(chatId)
                else -> RealtimeEventData.Unsupported
            }
        }
    }

    @Throws(IOException::class)
    private fun parseMessage(json: String, eventType: EventType): RealtimeEventData {
        val payload = wrapperAdapter.fromJson(json)

        val eventId = payload?.data?.eventId
        val chatId = payload?.data?.chatId

        // For example, an eventId of "" with a chatId of "42" gives ParsingError.
        return if (eventId.isNullOrEmpty() || chatId.isNullOrEmpty()) {
            RealtimeEventData.ParsingError
        } else {
            when (eventType) {
                EventType.MESSAGE_ADDED -> RealtimeEventData.AddMessage(chatId, eventId)
                EventType.MESSAGE_UPDATED -> RealtimeEventData.UpdateMessage(chatId, eventId)
                else -> RealtimeEventData.Unsupported
            }
        }
    }

    @Throws(IOException::class)
    private fun extractChatId(json: String): String? {
        // A null at any level (whole body, data or chatId) gives null.
        return wrapperAdapter.fromJson(json)?.data?.chatId
    }

    fun parse(eventName: String, json: String): RealtimeEventData = try {
        val eventType = EventType.fromEventName(eventName)

        when (eventType) {
            EventType.MESSAGE_ADDED,
            EventType.MESSAGE_UPDATED -> parseMessage(json, eventType)
            EventType.AGENT_JOINED -> parseAgentJoined(json)
            EventType.CHAT_ENDED,
            EventType.CHAT_ENDED_INACTIVE -> parseChatEnded(json, eventType)
            EventType.EVENT_ADDED -> parseEventAdded(json)
            // The body is not decoded for this type.
            EventType.CUSTOMER_INACTIVE -> RealtimeEventData.InactivityCustomer
            EventType.USER_TYPING -> parseTyping(json, true)
            EventType.USER_STOPPED_TYPING -> parseTyping(json, false)
            else -> RealtimeEventData.Unsupported
        }
    } catch (e: IOException) {
        Timber.w("Error parsing the JSON from realtime event " + e.message)
        RealtimeEventData.ParsingError
    }
}
