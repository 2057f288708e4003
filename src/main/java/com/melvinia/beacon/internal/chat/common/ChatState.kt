package com.melvinia.beacon.internal.chat.common

import app.chat.repository.ChatDatastore
import com.melvinia.beacon.BeaconDatastore

/**
 * Where the current chat stands, kept in the chat datastore so it outlives the screen and the
 * process: IDLE (no chat) → MISSING_EMAIL (the help bot waits for an email) → STARTING (created,
 * sending what waited) → STARTED → ASSIGNED (an agent joined) → ENDED (with a reason).
 */
class ChatState(
    private val chatDatastore: ChatDatastore,
    private val datastore: BeaconDatastore
) {
    enum class Status {
        IDLE,
        MISSING_EMAIL,
        STARTING,
        STARTED,
        ASSIGNED,
        ENDED
    }

    /**
     * Why a chat finished; NOT_FINISHED while it has not.
     */
    enum class ChatStateReason {
        NOT_FINISHED,
        STALE_USER_ACTIVITY,
        USER_END_CHAT,
        USER_END_CHAT_UNASSIGNED,
        AGENT_END_CHAT
    }

    private val status: Status get() = chatDatastore.chatState

    /**
     * Chat is switched on for this beacon.
     */
    fun isEnabled(): Boolean = datastore.chatEnabled

    /**
     * A chat is going on that the chat screen should show.
     */
    fun isChatAvailable(): Boolean = isEnabled() && isActive()

    fun hasStarted(): Boolean = status == Status.STARTED || status == Status.ASSIGNED

    /**
     * The chat exists on the server and has not ended.
     */
    fun isActive(): Boolean = status == Status.STARTING || hasStarted()

    fun isAssigned(): Boolean = status == Status.ASSIGNED

    /**
     * Without a reason the chat ended because the user went quiet.
     */
    fun endChat(reason: ChatStateReason = ChatStateReason.STALE_USER_ACTIVITY) {
        chatDatastore.finishedReason = reason
        chatDatastore.chatState = Status.ENDED
    }

    fun reset() {
        chatDatastore.finishedReason = ChatStateReason.NOT_FINISHED
        chatDatastore.chatState = Status.IDLE
    }

    fun onNoUserEmail() {
        chatDatastore.chatState = Status.MISSING_EMAIL
    }

    fun onChatStarting() {
        chatDatastore.chatState = Status.STARTING
    }

    fun onChatStarted() {
        chatDatastore.chatState = Status.STARTED
    }

    fun onAgentAssigned() {
        chatDatastore.chatState = Status.ASSIGNED
    }
}
