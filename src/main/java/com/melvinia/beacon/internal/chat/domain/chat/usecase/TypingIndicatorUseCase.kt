/*
 * Shows or hides a help-bot typing indicator by saving or deleting one local-only event under a
 * fixed id in the chat event repository. setTyping(true) saves the event only when that id is not
 * already stored, so repeated calls do not save it again. setTyping(false) always asks for
 * deletion, even when nothing is shown.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecase

import app.chat.repository.ChatEventRepository
import com.melvinia.beacon.internal.chat.data.local.db.UserPresets
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UserApi

/**
 * Use case responsible for managing typing indicators in the chat.
 */
internal class TypingIndicatorUseCase(
    private val chatEventRepository: ChatEventRepository,
    mapper: Mapper
) {
    /**
     * Built once per instance, so every typing event carries the same mapped help-bot author.
     */
    private val currentUserApi: UserApi = mapper.mapToApi(UserPresets.createHelpBotUser())

    fun setTyping(isTyping: Boolean) {
        if (isTyping && !chatEventRepository.hasEvent(HELP_BOT_IS_TYPING_EVENT_ID)) {
            showTypingIndicator()
        } else if (!isTyping) {
            hideTypingIndicator()
        }
    }

    private fun showTypingIndicator() {
        val typingEvent = createTypingEvent(currentUserApi)
        chatEventRepository.saveEvent(typingEvent, ChatEventStatus.localOnly)
    }

    private fun hideTypingIndicator() {
        chatEventRepository.deleteEvent(HELP_BOT_IS_TYPING_EVENT_ID)
    }

    private fun createTypingEvent(userApi: UserApi): ChatEventApi =
        ChatEventApi(
            id = HELP_BOT_IS_TYPING_EVENT_ID,
            type = ChatEventType.isTypingMessage,
            body = "",
            author = userApi
        )

    companion object {
        // Show, the presence check and hide all use this id, so changing it in one place breaks
        // the others.
        const val HELP_BOT_IS_TYPING_EVENT_ID = "HELP_BOT_IS_TYPING_EVENT_ID"
    }
}
