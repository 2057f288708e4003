/*
 * Handles agent-reply pushes for the chat stored as active, and logs and drops pushes for any
 * other chat. For the active chat it first shows or updates the reply notification, but only if no
 * ChatActivity is resumed. It then makes sure the event is stored, fetching it unless the
 * repository already has it.
 */
package app.chat.push

import app.chat.notification2.ChatActivityMonitor
import app.chat.notification2.ChatNotificationDisplayer
import app.chat.repository.ChatDatastore
import app.chat.repository.ChatEventRepository

import com.melvinia.beacon.internal.chat.model.ChatNotifications

import timber.log.Timber

internal class ReplyPushHandler(
    private val chatNotificationDisplayer: ChatNotificationDisplayer,
    private val eventRepository: ChatEventRepository,
    private val chatActivityMonitor: ChatActivityMonitor,
    private val chatDatastore: ChatDatastore
) {

    private fun displayIfBackground(notification: ChatNotifications.BeaconChatReplyNotification) {
        // Only show a notification for a "reply" when the chat screen is
        // not in the foreground
        if (!chatActivityMonitor.isInForeground()) {
            // Runs synchronously and may block on the agent avatar download before saveEvent
            // starts.
            chatNotificationDisplayer.handleChatReply(notification)
        } else {
            Timber.d("Ignoring push message with eventId: ${notification.eventId} as chat is in foreground")
        }
    }

    private fun isActiveChat(chatId: String): Boolean {
        return chatId == chatDatastore.getChatId()
    }

    suspend fun onReplyReceived(notification: ChatNotifications.BeaconChatReplyNotification) {
        if (isActiveChat(notification.chatId)) {
            displayIfBackground(notification)
            // Runs whether or not a notification was shown, so the event is stored even while the
            // chat screen is open.
            saveEvent(notification.eventId)
        } else {
            Timber.d("Ignoring AgentReply push message has it's not for the active chat")
        }
    }

    private suspend fun saveEvent(eventId: String) {
        try {
            // The hasEvent check avoids refetching an event already stored; any failure in the
            // lookup or fetch is logged and swallowed, so onReplyReceived does not throw for it.
            if (!eventRepository.hasEvent(eventId)) {
                eventRepository.fetchEvent(eventId)
            }
        } catch (t: Throwable) {
            Timber.e(t, "Could not add new event $eventId from push to DB")
        }
    }

}
