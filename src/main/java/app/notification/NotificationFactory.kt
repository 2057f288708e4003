package app.notification

import android.app.Notification
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

/**
 * Factory API to create and use notifications
 */
internal interface NotificationFactory {

    /**
     * Returns a builder, not a notification, so actions and a style can still be added before
     * building.
     */
    fun buildNotification(
        title: String,
        body: String,
        onPressLaunchActivityIntent: Intent,
        channelId: String,
        notificationId: Int
    ): NotificationCompat.Builder

    /**
     * The [Person] whose name is used as the user display name of messaging-style notifications
     */
    fun getPerson(): Person

    fun addReplyAction(
        messageReplyIntent: Intent,
        builder: NotificationCompat.Builder
    )

    fun addDismissAction(
        id: Int,
        builder: NotificationCompat.Builder
    )

    /**
     * Implementations return true only after reposting the notification with the message added.
     */
    fun appendMessage(
        activeNotification: Notification,
        id: Int,
        message: String,
        senderName: String
    ): Boolean

    companion object
}
