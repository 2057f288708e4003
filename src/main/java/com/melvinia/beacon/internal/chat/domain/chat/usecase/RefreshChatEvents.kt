/*
 * Marks message events not written by the current customer as received, using the event
 * repository's updateAndSend; any failure goes to the chat error handler instead of being thrown.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecase

import app.chat.repository.ChatEventRepository
import app.chat.repository.ChatRepository
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType

internal class RefreshChatEvents(
  private val chatRepository: ChatRepository,
  private val eventRepository: ChatEventRepository,
  private val chatErrorHandler: ChatErrorHandler
) {

  /**
   * Message events with no author id count as another user's, and other event types never match.
   * With customer id 7, author 9 matches and author 7 does not.
   */
  private fun isFromOtherUser(
    it: ChatEventApi,
    userId: Long
  ) = it.type == ChatEventType.message && (it.author?.id == null || it.author.id != userId)

  suspend fun refreshEvents() {
    try {
      val events = eventRepository.listEvents()
      val customer = chatRepository.getCustomer()

      val eventsToSend =
        events.filter { isFromOtherUser(it, customer.id) }
      eventsToSend.forEach {
        eventRepository.updateAndSend(it, ChatEventStatus.received)
      }

    } catch (e: Throwable) {
      chatErrorHandler.handleError(e)
    }
  }
}
