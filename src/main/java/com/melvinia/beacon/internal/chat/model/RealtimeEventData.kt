/*
 * Sealed hierarchy of realtime event results, so an exhaustive when must cover every case; data
 * classes carry ids, the joined agent, an end reason or a note flag, while three singleton objects
 * carry nothing.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.common.ChatState.ChatStateReason

sealed class RealtimeEventData {
    data class AgentJoined(val agent: UserApi) : RealtimeEventData()
    data class AgentLeft(val chatId: String) : RealtimeEventData()
    /**
     * The message is identified only by chatId and eventId, without its content.
     */
    data class AddMessage(val chatId: String, val eventId: String) : RealtimeEventData()
    data class UpdateMessage(val chatId: String, val eventId: String) : RealtimeEventData()
    data class EndChat(val chatId: String, val reason: ChatStateReason) : RealtimeEventData()
    data class AgentTyping(val isNote: Boolean) : RealtimeEventData()
    data class AgentTypingStopped(val isNote: Boolean) : RealtimeEventData()
    object ParsingError : RealtimeEventData()
    object InactivityCustomer : RealtimeEventData()
    object Unsupported : RealtimeEventData()
}
