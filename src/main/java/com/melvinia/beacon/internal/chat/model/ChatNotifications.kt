/*
 * Models three chat pushes (a reply, an ended chat and inactivity) plus a fallback for anything
 * else; each concrete kind builds itself from a push payload's flat string map through its from().
 * The keys live in one private companion that all three share. A missing key never fails: required
 * fields become empty strings and optional ones stay null.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.ui.model.BeaconNotification

/**
 * The chat push messages, as NotificationParser reads them from the payload.
 */
sealed class ChatNotifications : BeaconNotification() {

    data class BeaconChatReplyNotification(
        val chatId: String,
        val eventId: String,
        val title: String?,
        val body: String,
        val agentName: String?,
        val agentPhotoUrl: String?
    ) : ChatNotifications() {
        companion object {
            /**
             * Example: a map holding only chat_id "c1" and body "Hi" gives chatId "c1", an empty
             * eventId, body "Hi" and null title, agentName and agentPhotoUrl, so callers must
             * check for empty ids.
             */
            fun from(data: Map<String, String>) = BeaconChatReplyNotification(
                chatId = data[KEY_CHAT_ID].orEmpty(),
                eventId = data[KEY_EVENT_ID].orEmpty(),
                title = data[KEY_TITLE],
                body = data[KEY_BODY].orEmpty(),
                agentName = data[KEY_AGENT_NAME],
                agentPhotoUrl = data[KEY_AGENT_PHOTO_URL]
            )
        }
    }

    data class BeaconChatEndedNotification(
        val chatId: String,
        val body: String?
    ) : ChatNotifications() {
        companion object {
            /**
             * Only the chat id and body are read, and the body stays null when absent.
             */
            fun from(data: Map<String, String>) =
                BeaconChatEndedNotification(data[KEY_CHAT_ID].orEmpty(), data[KEY_BODY])
        }
    }

    data class BeaconChatInactivityNotification(
        val chatId: String,
        val body: String?
    ) : ChatNotifications() {
        companion object {
            fun from(data: Map<String, String>) =
                BeaconChatInactivityNotification(data[KEY_CHAT_ID].orEmpty(), data[KEY_BODY])
        }
    }

    /**
     * Any payload without a known chat action.
     */
    object UnsupportedNotification : ChatNotifications()

    /**
     * The companion is private to the sealed class, yet the nested classes can still read it.
     */
    private companion object {
        const val KEY_CHAT_ID = "chat_id"
        const val KEY_EVENT_ID = "event_id"
        const val KEY_TITLE = "title"
        const val KEY_BODY = "body"
        const val KEY_AGENT_NAME = "agent_name"
        const val KEY_AGENT_PHOTO_URL = "agent_photo_url"
    }
}
