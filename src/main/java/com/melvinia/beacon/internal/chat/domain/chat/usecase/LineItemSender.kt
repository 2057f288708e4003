/*
 * Adds a line-item event to the chat, authored by the preset help-bot user. It builds a
 * ChatEventApi with a freshly generated id and saves it straight to the event repository.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecase

import app.chat.repository.ChatEventRepository
import app.chat.repository.ChatIdGenerator
import com.melvinia.beacon.internal.chat.data.local.db.UserPresets
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper

internal class LineItemSender(
  private val chatIdGenerator: ChatIdGenerator,
  private val chatEventRepository: ChatEventRepository,
  private val mapper: Mapper
) {
  fun addLineItem(message: String) {
    val helpBot = UserPresets.createHelpBotUser()
    val chatEventApi = ChatEventApi(
      id = chatIdGenerator.generateId(),
      type = ChatEventType.lineItem,
      body = message,
      author = mapper.mapToApi(helpBot)
    )
    // It is saved with the received status, the same status RefreshChatEvents gives other users'
    // messages.
    chatEventRepository.saveEvent(chatEventApi, ChatEventStatus.received)
  }
}
