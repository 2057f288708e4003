/*
 * Passes every event on a private channel to RealtimeEventHandler and tracks authentication
 * failure. It works the same way as the presence listener: authFailed is set on failure and
 * cleared after the next handled event.
 */
package app.realtime.pusher

import app.realtime.RealtimeEventHandler
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import timber.log.Timber

internal class PrivateEventListener(
    private val eventHandler: RealtimeEventHandler
) : PrivateChannelEventListener {

    var authFailed = false

    override fun onEvent(event: PusherEvent?) {
        // Null events are ignored and leave authFailed as it is.
        if (event == null) return

        Timber.d("private onEvent: ${event.eventName}, ${event.channelName}")

        val eventName = event.eventName
        val eventData = event.data

        eventHandler.handle(eventName, eventData)
        // Reset only once handle has returned normally.
        authFailed = false
    }

    override fun onAuthenticationFailure(message: String, e: Exception) {
        Timber.e(e, "private onAuthenticationFailure $message")
        authFailed = true
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        Timber.d("private onSubscriptionSucceeded $channelName")
    }
}
