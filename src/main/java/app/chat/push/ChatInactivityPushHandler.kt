/*
 * Posts the inactivity notification only when the push's chat id matches the stored active chat
 * and no ChatActivity is resumed; otherwise it logs and drops the push. Unlike the chat-ended
 * handler, it changes no chat state.
 */
package app.chat.push

import app.chat.notification2.ChatActivityMonitor
import app.chat.notification2.ChatNotificationDisplayer
import app.chat.repository.ChatDatastore

import com.melvinia.beacon.internal.chat.model.ChatNotifications

import timber.log.Timber

internal class ChatInactivityPushHandler(
    private val chatNotificationDisplayer: ChatNotificationDisplayer,
    private val chatActivityMonitor: ChatActivityMonitor,
    private val chatDatastore: ChatDatastore
) {

    private fun shouldNotify(chatId: String): Boolean {
        return chatId == chatDatastore.getChatId() && !chatActivityMonitor.isInForeground()
    }

    fun onChatInactivity(inactivityNotification: ChatNotifications.BeaconChatInactivityNotification) {

        if (shouldNotify(inactivityNotification.chatId)) {
            // showInactivity posts even when no notification for this chat is showing yet.
            chatNotificationDisplayer.showInactivity(inactivityNotification)
        } else {
            Timber.d("Ignoring ChatInactivity push message for chat ${inactivityNotification.chatId} is in foreground or for different chat")
        }
    }
}
