/*
 * Hands an event id straight to the repository's fetchEvent, with no checks.
 */
package app.chat.events

import app.chat.repository.ChatEventRepository

internal class EventForwarder(
    private val eventRepository: ChatEventRepository
) {
    suspend fun forwardEvent(eventId: String) {
        eventRepository.fetchEvent(eventId)
    }
}
