/*
 * Turns a conversation-reply push into a system notification. The payload becomes a reply model,
 * and the builder gets its title or a default one, its body or an empty one, and an intent to that
 * conversation. The result is posted under an id taken from the conversation id.
 */
package app.conversation.notification

import android.content.Context
import app.notification.AndroidNotifications
import app.notification.NotificationFactory
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyNotification

/**
 * Shows a reply to a conversation on the messages channel; tapping it opens that conversation.
 */
internal class ConversationPushHandler(
    private val context: Context,
    private val notificationFactory: NotificationFactory,
    private val stringResolver: BeaconStrings,
    private val androidNotifications: AndroidNotifications
) {

    fun canHandle(data: Map<String, String>): Boolean =
        BeaconConversationReplyNotification.isConversationReply(data)

    /**
     * One notification per conversation: a later reply replaces the one showing.
     */
    fun handle(data: Map<String, String>): Boolean {
        val notification = BeaconConversationReplyNotification.from(data)
        // Equal conversation ids give equal hashes, so each conversation keeps one id; a hash of
        // -42 gives id 42.
        val notificationId = Math.abs(notification.conversationId.hashCode())
        val builder = notificationFactory.buildNotification(
            title = notification.title ?: stringResolver.agentRepliedTitle,
            body = notification.body.orEmpty(),
            onPressLaunchActivityIntent = BeaconConversationActivity.createIntent(context, notification),
            channelId = stringResolver.notificationChannelId,
            notificationId = notificationId
        )
        androidNotifications.show(notificationId, builder.build())
        // True on every path: a payload that reached here is not declined.
        return true
    }
}
