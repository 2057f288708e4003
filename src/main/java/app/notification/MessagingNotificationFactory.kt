/*
 * Extends the base builder with a reply action that has inline text input and a mark-as-read
 * action, both sent as broadcasts keyed by notification id. For a notification already on screen,
 * appendMessage rebuilds its messaging style, trims older history, adds the new message and
 * reposts it under the same id without alerting again. A false result means the active
 * notification had no messaging style and nothing was posted.
 */
package app.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.melvinia.beacon.internal.common.push.receiver.MarkAsReadReceiver
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.fromHtml
import com.melvinia.beacon.ui.R

/**
 * Notification factory that adds reply and mark-as-read actions and appends messages
 * to messaging-style notifications
 */
internal class MessagingNotificationFactory(
    context: Context,
    beaconColours: BeaconColours,
    stringResolver: BeaconStrings,
    private val androidNotifications: AndroidNotifications
) : BaseNotificationFactory(context, beaconColours, stringResolver) {

    override fun addReplyAction(messageReplyIntent: Intent, builder: NotificationCompat.Builder) {
        // The request code falls back to 0 when the intent has no notification id extra, so all
        // such intents share one PendingIntent.
        val replyLabel = getStringResolver().replyActionLabel
        // A RemoteInput under KEY_REPLY makes the action show an inline text field.
        val remoteInput = RemoteInput.Builder(KEY_REPLY)
            .setLabel(replyLabel)
            .build()

        // The notification id the intent carries is the request code, so each notification keeps
        // its own reply PendingIntent; FLAG_UPDATE_CURRENT refreshes only that one's extras.
        val replyPendingIntent = PendingIntent.getBroadcast(
            getContext(),
            messageReplyIntent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0),
            messageReplyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val replyAction =
            NotificationCompat.Action.Builder(R.drawable.hs_beacon_notif_action_reply, replyLabel, replyPendingIntent)
                .addRemoteInput(remoteInput)
                .build()

        builder.addAction(replyAction)
    }

    override fun addDismissAction(id: Int, builder: NotificationCompat.Builder) {
        // The receiver learns from the id extra which notification to clear. Using the same id as
        // request code keeps each notification's mark-as-read intent separate.
        val markAsReadIntent =
            Intent(getContext(), MarkAsReadReceiver::class.java).apply {
                putExtra("android.intent.extra.NOTIFICATION_ID", id)
            }

        val markAsReadPendingIntent = PendingIntent.getBroadcast(
            getContext(),
            id,
            markAsReadIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Tagging the action SEMANTIC_ACTION_MARK_AS_READ lets the system know what the button
        // does without reading its label.
        val markAsReadAction =
            NotificationCompat.Action.Builder(
                android.R.drawable.ic_notification_clear_all,
                getStringResolver().markAsReadActionLabel,
                markAsReadPendingIntent
            )
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .build()

        builder.addAction(markAsReadAction)
    }

    /**
     *  Recovers a builder from the active notification and copies its messaging style,
     *  since a message can't be added to the existing notification directly.
     */
    @RequiresApi(24)
    override fun appendMessage(
        activeNotification: Notification,
        id: Int,
        message: String,
        senderName: String
    ): Boolean {
        // Returns false without posting when the active notification has no messaging style.
        return buildMessagingStyle(activeNotification)?.let {
            // The recovered builder keeps the original channel, content intent and actions, so
            // only the style changes.
            val builder = Notification.Builder.recoverBuilder(getContext(), activeNotification)
            it.addMessage(
                Notification.MessagingStyle.Message(message.fromHtml(), System.currentTimeMillis(), senderName)
            )
            builder.setStyle(it)
            // The updated notification should not alert again
            builder.setOnlyAlertOnce(true)
            val newNotification = builder.build()
            androidNotifications.show(id, newNotification)
            true
        } ?: false
    }

    @RequiresApi(24)
    private fun buildMessagingStyle(notification: Notification): Notification.MessagingStyle? {
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)?.let { messagingStyle ->
            val style: Notification.MessagingStyle = Notification.MessagingStyle(getPerson().name!!)
            style.setConversationTitle(messagingStyle.conversationTitle)
            copyMessages(messagingStyle.messages, style)
            style
        }
    }

    @RequiresApi(24)
    private fun copyMessages(
        list: MutableList<NotificationCompat.MessagingStyle.Message>?,
        style: Notification.MessagingStyle
    ) {
        // A null or empty history leaves the style with no earlier messages, so only the new one
        // shows.
        if (list.isNullOrEmpty()) return

        // Drops the oldest message when there are more than four
        if (list.size > 4) {
            // Only one message is removed per call, so the history holds at five once it gets
            // there. For example, five stored messages become four, and appendMessage adds the new
            // one to make five again.
            list.removeAt(0)
        }

        // Each compat message becomes a framework message with the same text, time and sender
        // name.
        list.forEach { message ->
            style.addMessage(Notification.MessagingStyle.Message(message.text, message.timestamp, message.sender))
        }
    }
}
