/*
 * Passes every event on a presence channel to RealtimeEventHandler and tracks whether
 * authentication last failed. authFailed is set by onAuthenticationFailure and cleared after the
 * next handled event, so it shows whether an event has arrived since the latest failure.
 * Member-list and join/leave callbacks do nothing.
 */
package app.realtime.pusher

import app.realtime.RealtimeEventHandler
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.User
import timber.log.Timber

internal class PresenceEventListener(
    private val eventHandler: RealtimeEventHandler
) : PresenceChannelEventListener {

    var authFailed = false

    override fun onEvent(event: PusherEvent?) {
        // A null event is dropped without touching authFailed.
        if (event == null) return

        Timber.d("Presence onEvent: ${event.eventName}, ${event.channelName}")

        val eventName = event.eventName
        val eventData = event.data

        eventHandler.handle(eventName, eventData)
        // Cleared only after handle returns. If handle throws, the flag keeps its value.
        authFailed = false
    }

    override fun onAuthenticationFailure(message: String, e: Exception) {
        Timber.e(e, "Presence onAuthenticationFailure $message")
        authFailed = true
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        Timber.d("Presence onSubscriptionSucceeded $channelName")
    }

    /**
     * Membership notifications are accepted and dropped.
     */
    override fun onUsersInformationReceived(channelName: String?, users: MutableSet<User>?) {}
    override fun userUnsubscribed(pChannelName: String?, pUser: User?) {}
    override fun userSubscribed(pChannelName: String?, pUser: User?) {}
}
