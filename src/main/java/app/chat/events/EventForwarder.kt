package app.chat.events

import app.chat.repository.ChatRepository

internal class EventForwarder(
    private val eventRepository: ChatRepository
) {
    /**
     * Only hands the id to the repository; no result is returned.
     */
    suspend fun forwardEvent(eventId: String) {
        eventRepository.fetchEvent(eventId)
    }
}
