/*
 * Acts on a chat-ended push only when it belongs to the chat stored as active and no ChatActivity
 * is resumed. In that case it updates that chat's notification and ends the chat state with the
 * AGENT_END_CHAT reason. Any other push is logged and dropped, leaving the chat state as it was.
 */
package app.chat.push

import app.chat.notification2.ChatActivityMonitor
import app.chat.notification2.ChatNotificationDisplayer
import app.chat.repository.ChatDatastore

import com.melvinia.beacon.internal.chat.common.ChatState
import com.melvinia.beacon.internal.chat.model.ChatNotifications

import timber.log.Timber

internal class ChatEndedPushHandler(
    private val chatNotificationDisplayer: ChatNotificationDisplayer,
    private val chatActivityMonitor: ChatActivityMonitor,
    private val chatState: ChatState,
    private val chatDatastore: ChatDatastore
) {

    private fun shouldNotify(chatId: String): Boolean {
        return chatId == chatDatastore.getChatId() && !chatActivityMonitor.isInForeground()
    }

    fun onChatEnded(chatEndedNotification: ChatNotifications.BeaconChatEndedNotification) {

        if (shouldNotify(chatEndedNotification.chatId)) {
            chatNotificationDisplayer.showChatEnded(chatEndedNotification)
            // Runs even when showChatEnded found no active notification to update.
            chatState.endChat(ChatState.ChatStateReason.AGENT_END_CHAT)
        } else {
            Timber.d("Ignoring ChatEnded push message for chat ${chatEndedNotification.chatId} is in foreground or for different chat")
        }
    }
}
