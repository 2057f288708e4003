package app.notification

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings

/**
 * Notification factory that adds no actions and cannot append messages
 */
internal class SilentNotificationFactory(
    context: Context,
    beaconColours: BeaconColours,
    stringResolver: BeaconStrings
) : BaseNotificationFactory(context, beaconColours, stringResolver) {

    /**
     * Left empty, so notifications from this factory carry only the content intent set by
     * buildNotification.
     */
    override fun addReplyAction(messageReplyIntent: Intent, builder: NotificationCompat.Builder) {
        // No reply action is added.
    }

    override fun addDismissAction(id: Int, builder: NotificationCompat.Builder) {
        // No dismiss action is added.
    }

    /**
     * Always false: this factory never reposts, so the active notification is left unchanged.
     */
    override fun appendMessage(
        activeNotification: Notification,
        id: Int,
        message: String,
        senderName: String
    ): Boolean =
        false // We're unable to append, so we return false
}
