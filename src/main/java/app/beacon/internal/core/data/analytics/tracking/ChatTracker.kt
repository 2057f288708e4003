package app.beacon.internal.core.data.analytics.tracking

import com.melvinia.beacon.internal.ui.model.TimelineEvent

/**
 * Collects what the user did (searches, the start of a chat) so the next chat or conversation can
 * send it as its timeline. The events stay until reset.
 */
internal class ChatTracker {

    private val events = mutableListOf<TimelineEvent>()

    fun track(event: TimelineEvent) {
        events.add(event)
    }

    fun trackChatStarted(event: TimelineEvent) {
        track(event)
    }

    /**
     * A copy, so later tracking does not change a list already handed out.
     */
    fun getEvents(): List<TimelineEvent> = events.toList()

    fun reset() {
        events.clear()
    }
}
