/*
 * Builds the common NotificationCompat builder that notification factories share: brand colour,
 * icon, HTML-rendered title and body, default sound, auto-cancel and a tap intent that opens an
 * activity. Subclasses add actions or message appending on top, reaching context and strings
 * through the accessors. The single Person built here names the user in messaging styles.
 */
package app.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.fromHtml
import com.melvinia.beacon.internal.ui.extensions.fromHtmlCompact
import com.melvinia.beacon.ui.R

internal abstract class BaseNotificationFactory(
    private val context: Context,
    private val beaconColours: BeaconColours,
    private val stringResolver: BeaconStrings
) : NotificationFactory {

    /**
     * Built once per factory from the default user name string. Its name is later forced non-null
     * when a messaging style is rebuilt.
     */
    private val person: Person = Person.Builder()
        .setName(stringResolver.notificationDefaultUsersName)
        .build()

    fun getContext() = context
    fun getStringResolver() = stringResolver

    override fun getPerson(): Person = person

    override fun buildNotification(
        title: String,
        body: String,
        onPressLaunchActivityIntent: Intent,
        channelId: String,
        notificationId: Int
    ): NotificationCompat.Builder {
        // FLAG_ONE_SHOT lets this content intent be sent only once; the notification id as request
        // code keeps each notification's intent, with its own extras, apart from the others.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                notificationId,
                onPressLaunchActivityIntent,
                PendingIntent.FLAG_ONE_SHOT
            )

        // Uses the system default notification sound. On API 26 and later the channel's own sound
        // setting applies instead.
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val brandColor = beaconColours.primaryColor

        return NotificationCompat.Builder(context, channelId)
            .apply {
                setColor(brandColor)
                setSmallIcon(R.drawable.hs_beacon_ic_notification)
                setContentTitle(title.fromHtmlCompact())
                setContentText(body.fromHtml())
                setAutoCancel(true)
                setSound(defaultSoundUri)
                setContentIntent(pendingIntent)
            }
    }

    companion object {
        /**
         * Key under which the reply RemoteInput stores the typed text in the broadcast's results.
         */
        const val KEY_REPLY = "com.melvinia.beacon.NOTIFICATION_KEY_REPLY"
    }
}
