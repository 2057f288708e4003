/*
 * Registers the chat and general notification channels, both at default importance, with ids and
 * names from the string resolver. The channels creator runs before every post, so each channel is
 * checked against those already registered and created only when missing.
 */
package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.annotation.RequiresApi
import com.melvinia.beacon.internal.ui.common.BeaconStrings

/**
 * Notification channels creator for API 26 and onwards
 */
@RequiresApi(26)
internal class NotificationChannelCreator(
    private val notificationManager: NotificationManager,
    private val stringResolver: BeaconStrings
) : NotificationChannelsCreator {

    override fun createChannels() {
        val chatMessagingChannel =
            NotificationChannel(
                stringResolver.chatNotificationChannelId,
                stringResolver.chatNotificationChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )

        val messagesChannel =
            NotificationChannel(
                stringResolver.notificationChannelId,
                stringResolver.notificationChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )

        ensureChannel(chatMessagingChannel)
        ensureChannel(messagesChannel)
    }

    private fun ensureChannel(channel: NotificationChannel) {
        // Channels are matched by id only, so a changed name for an existing channel is never
        // applied here.
        val serverChannels = notificationManager.notificationChannels.map { it?.id }
        val needsChannel = !serverChannels.contains(channel.id)

        if (needsChannel) {
            notificationManager.createNotificationChannel(channel)
        }
    }
}
