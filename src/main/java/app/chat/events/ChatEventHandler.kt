/*
 * Takes an incoming event id, skips ids already stored, fetches the event from the chat data
 * source and stores only agent events as received, swapping out the agent-typing placeholder when
 * one is stored.
 */
package app.chat.events

import app.chat.repository.ChatEventRepository
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.domain.chat.usecase.TypingIndicatorUseCase.Companion.HELP_BOT_IS_TYPING_EVENT_ID
import com.melvinia.beacon.internal.chat.model.ChatEventStatus

internal class ChatEventHandler(
    private val eventRepository: ChatEventRepository,
    private val chatApiClient: ChatDataSource
) {
    private fun isAgentTyping(): Boolean {
        return eventRepository.hasEvent(HELP_BOT_IS_TYPING_EVENT_ID)
    }

    private fun isEventNew(eventId: String) = !eventRepository.hasEvent(eventId)

    suspend fun handleEvent(eventId: String) {
        if (!isEventNew(eventId)) {
            return
        }

        // A null result from the data source ends handling with nothing stored.
        val chatEventModel = chatApiClient.getChatEvent(eventId) ?: return

        // Events that are not from the agent are fetched but never stored here.
        if (chatEventModel.isAgentEvent) {
            if (isAgentTyping()) {
                // The agent's event takes the place of the typing indicator
                eventRepository.replaceEvent(
                    chatEventModel,
                    ChatEventStatus.received,
                    HELP_BOT_IS_TYPING_EVENT_ID
                )
            } else {
                eventRepository.saveEvent(chatEventModel, ChatEventStatus.received)
            }
        }
    }
}
