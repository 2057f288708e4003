/*
 * Routes a chat push payload by the notification type the parser makes of it: replies, chat-ended
 * and inactivity notices each go to their own handler, and any other type is refused. canHandle
 * and handle each parse the map themselves, so checking first and then handling parses it twice.
 */
package app.chat.notification

import app.chat.push.ChatEndedPushHandler
import app.chat.push.ChatInactivityPushHandler
import app.chat.push.ReplyPushHandler
import com.melvinia.beacon.internal.chat.model.ChatNotifications
import kotlinx.coroutines.runBlocking

/**
 * Hands each chat push to its handler.
 */
internal class ChatPushHandler(
    private val notificationParser: NotificationParser,
    private val replyPushHandler: ReplyPushHandler,
    private val chatEndedPushHandler: ChatEndedPushHandler,
    private val chatInactivityPushHandler: ChatInactivityPushHandler
) {

    /**
     * A parsed type other than Unsupported that handle has no branch for still passes here, and
     * handle then returns false for it.
     */
    fun canHandle(data: Map<String, String>): Boolean =
        notificationParser.toNotification(data) !is ChatNotifications.UnsupportedNotification

    /**
     * Runs on the push's worker thread: a reply blocks it while the avatar loads and the event is
     * fetched.
     */
    fun handle(data: Map<String, String>): Boolean {
        return when (val notification = notificationParser.toNotification(data)) {
            is ChatNotifications.BeaconChatReplyNotification -> {
                // An exception from the reply handler escapes runBlocking and leaves handle.
                runBlocking { replyPushHandler.onReplyReceived(notification) }
                true
            }
            is ChatNotifications.BeaconChatEndedNotification -> {
                chatEndedPushHandler.onChatEnded(notification)
                true
            }
            is ChatNotifications.BeaconChatInactivityNotification -> {
                chatInactivityPushHandler.onChatInactivity(notification)
                true
            }
            else -> false
        }
    }
}
