/*
 * Builds and posts chat notifications, one per chat, keyed by an id derived from the chat id. An
 * agent reply becomes a messaging-style notification with the agent as sender, plus dismiss and
 * reply actions. A later reply is appended to the notification already showing when the helper can
 * do so; otherwise the notification is rebuilt. Chat-ended pushes only rewrite a notification that
 * is already active, while inactivity pushes always post one.
 */
package app.chat.notification2

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.annotation.WorkerThread
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import app.notification.AndroidNotifications
import app.notification.NotificationFactory

import com.bumptech.glide.Glide
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.chat.model.ChatNotifications
import com.melvinia.beacon.internal.chat.push.reciever.ChatNotificationReplyReceiver
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.extensions.fromHtml

import timber.log.Timber

internal class ChatNotificationDisplayer(
    private val context: Context,
    private val notificationHelper: NotificationFactory,
    private val stringResolver: BeaconStrings,
    private val androidNotifications: AndroidNotifications
) {

    companion object {
        val ReplyKey: String = "com.melvinia.beacon.NOTIFICATION_KEY_REPLY"
    }

    /**
     * Loads the image synchronously with Glide, blocking the calling thread until it arrives; any
     * failure is logged and returns null, so the sender simply gets no icon.
     */
    private fun downloadAvatar(avatarUrl: String): Bitmap? {
        return try {
            val futureTarget = Glide.with(context).asBitmap().load(avatarUrl).submit()
            val bitmap = futureTarget.get()
            Glide.with(context).clear(futureTarget)
            return bitmap
        } catch (t: Throwable) {
            Timber.e(t, "Error downloading agent avatar $avatarUrl")
            return null
        }
    }

    /**
     * Every notification starts from the same helper-built base on the chat channel, which opens
     * ChatActivity when tapped; a null body becomes an empty string.
     */
    private fun createNotificationBuilder(notificationId: Int, title: String, body: String?): NotificationCompat.Builder {
        val intent = ChatActivity.createIntent(context)
        return notificationHelper.buildNotification(
            title = title,
            body = body.orEmpty(),
            onPressLaunchActivityIntent = intent,
            channelId = stringResolver.chatNotificationChannelId,
            notificationId = notificationId
        )
    }

    private fun addReplyAction(notificationId: Int, builder: NotificationCompat.Builder) {
        val intent = Intent(context, ChatNotificationReplyReceiver::class.java)
        intent.action = "com.melvinia.beacon.ACTION_CHAT_REPLY"
        // The notification id travels in the broadcast intent under the standard notification-id
        // extra key.
        intent.putExtra("android.intent.extra.NOTIFICATION_ID", notificationId)

        notificationHelper.addReplyAction(intent, builder)
    }

    private fun showChatReply(
        notificationId: Int,
        notification: ChatNotifications.BeaconChatReplyNotification
    ) {
        val title = notification.title ?: stringResolver.agentRepliedTitle
        val builder = createNotificationBuilder(notificationId, title, notification.body)
        val sender = createSenderPerson(notification.agentName, notification.agentPhotoUrl)
        // Sets up a conversation style with the helper's person as the user and one agent message,
        // its body converted from HTML and stamped with the current time; setBuilder attaches the
        // style to the builder, so it must run before build.
        NotificationCompat.MessagingStyle(notificationHelper.getPerson())
            .addMessage(
                notification.body.fromHtml(),
                System.currentTimeMillis(),
                sender
            ).setBuilder(builder)

        notificationHelper.addDismissAction(notificationId, builder)

        addReplyAction(notificationId, builder)

        val finalNotification = builder.build()

        androidNotifications.show(notificationId, finalNotification)
    }

    private fun updateChatReply(
        notification: Notification,
        notificationId: Int,
        chatReply: ChatNotifications.BeaconChatReplyNotification
    ) {
        // appendMessage reports whether it could add the message to the notification already
        // showing; on false a fresh notification is built and posted under the same id, replacing
        // it.
        val appended = notificationHelper.appendMessage(
            notification,
            notificationId,
            chatReply.body,
            chatReply.agentName ?: stringResolver.notificationDefaultAgentName
        )
        if (!appended) showChatReply(notificationId, chatReply)
    }

    /**
     * The same chat id always yields the same id, so a chat's notifications replace or update one
     * another; for example, a hash of -42 becomes 42.
     */
    private fun toNotificationId(chatId: String): Int = Math.abs(chatId.hashCode())

    private fun createSenderPerson(agentName: String?, agentPhotoUrl: String?): Person {
        val builder = Person.Builder()
            .setName(agentName ?: stringResolver.notificationDefaultAgentName)

        // Optional. If provided, use agent avatar as icon
        if (agentPhotoUrl != null) {
            // This download blocks, which is why handleChatReply is marked as worker-thread only.
            val avatar = downloadAvatar(agentPhotoUrl)
            if (avatar != null) {
                builder.setIcon(IconCompat.createWithBitmap(avatar))
            }
        }
        return builder.build()
    }

    fun showChatEnded(chatEndedNotification: ChatNotifications.BeaconChatEndedNotification) {
        val notificationId = toNotificationId(chatEndedNotification.chatId)
        val existingNotification = androidNotifications.findActiveNotification(notificationId)

        // When no notification for this chat is active, nothing is posted.
        if (existingNotification != null) {
            val builder = createNotificationBuilder(
                notificationId,
                stringResolver.chatEndedTitle,
                chatEndedNotification.body
            )
            // Tapping the ended-chat notification opens the conversations screen instead of the
            // chat, and the one-shot pending intent can be used only once.
            val intent = BeaconConversationsActivity.createIntent(context)
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT
            )

            builder.setContentIntent(pendingIntent)
            // The post replaces a notification already showing, and this keeps the update from
            // alerting again.
            builder.setOnlyAlertOnce(true)

            val notification = builder.build()
            androidNotifications.show(notificationId, notification)
        }
    }

    /**
     * Unlike showChatEnded, this posts whether or not a notification for the chat is showing,
     * replacing any that is; a tap opens ChatActivity.
     */
    fun showInactivity(inactivityNotification: ChatNotifications.BeaconChatInactivityNotification) {
        val notificationId = toNotificationId(inactivityNotification.chatId)
        val builder = createNotificationBuilder(
            notificationId,
            stringResolver.chatInactivityTitle,
            inactivityNotification.body
        )
        val notification = builder.build()

        androidNotifications.show(notificationId, notification)
    }

    @WorkerThread
    fun handleChatReply(chatReplyNotification: ChatNotifications.BeaconChatReplyNotification) {
        val notificationId = toNotificationId(chatReplyNotification.chatId)
        // If a notification for this chat is active, the reply is appended to it; otherwise a new
        // one is built.
        val existingNotification = androidNotifications.findActiveNotification(notificationId)
        if (existingNotification != null) {
            updateChatReply(existingNotification, notificationId, chatReplyNotification)
            return
        }
        showChatReply(notificationId, chatReplyNotification)
    }
}
