/*
 * Turns a push payload map into a notification model, choosing the ChatNotifications factory by
 * the twi_action value and passing it the whole map.
 */
package app.chat.notification

import com.melvinia.beacon.internal.chat.model.ChatNotifications
import com.melvinia.beacon.internal.ui.model.BeaconNotification

class NotificationParser {

    fun toNotification(data: Map<String, String>): BeaconNotification {
        val action = data["twi_action"]
        // A missing key or unknown action yields UnsupportedNotification instead of throwing.
        return when (action) {
            "BEACON_CHAT_AGENT_REPLY" -> ChatNotifications.BeaconChatReplyNotification.from(data)
            "BEACON_CHAT_ENDED" -> ChatNotifications.BeaconChatEndedNotification.from(data)
            "BEACON_CHAT_INACTIVITY" -> ChatNotifications.BeaconChatInactivityNotification.from(data)
            else -> ChatNotifications.UnsupportedNotification
        }
    }
}
