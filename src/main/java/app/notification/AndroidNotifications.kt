/*
 * Wraps NotificationManager to post, cancel and look up notifications by id. Before each post it
 * makes sure the channels exist, and it skips the post when the user has disabled notifications.
 * Looking up active notifications needs API 23, so older devices always report none.
 */
package app.notification

import android.app.Notification
import android.app.NotificationManager
import android.os.Build

internal class AndroidNotifications(
    private val notificationManager: NotificationManager,
    private val notificationChannelsCreator: NotificationChannelsCreator
) {

    /**
     * Before API 24 this can't be queried, so notifications count as enabled.
     */
    private fun areEnabled(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) notificationManager.areNotificationsEnabled() else true

    fun show(
        id: Int,
        alertNotification: Notification
    ) {
        if (areEnabled()) {
            notificationChannelsCreator.createChannels()
            notificationManager.notify(id, alertNotification)
        }
    }

    fun cancelAll() {
        notificationManager.cancelAll()
    }

    fun cancel(id: Int) {
        notificationManager.cancel(id)
    }

    fun findActiveNotification(id: Int): Notification? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager.activeNotifications
                .firstOrNull { it.id == id }
                ?.notification
        } else {
            null
        }
}
