/*
 * Builds a text message event authored by the current customer and stores and sends it through the
 * event repository. Failures go to the error handler rather than to the caller. The requested
 * status is adjusted first, so a normal upload is held back while no email is stored.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecase

import app.chat.repository.ChatEventRepository
import app.chat.repository.ChatIdGenerator
import app.chat.repository.ChatRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper

internal class SendChatMessageUseCase constructor(
    private val chatIdGenerator: ChatIdGenerator,
    private val beaconDatastore: BeaconDatastore,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val mapper: Mapper,
    private val chatErrorHandler: ChatErrorHandler
) {
    suspend fun sendMessage(
        message: String,
        status: ChatEventStatus = ChatEventStatus.toUpload
    ) {
        val chatEvent = ChatEventApi(
            id = chatIdGenerator.generateId(),
            type = ChatEventType.message,
            body = message.trim(),
            author = mapper.mapToApi(chatRepository.getCustomer())
        )
        val requestStatus = resolveStatus(status)
        try {
            chatEventRepository.updateAndSend(chatEvent, requestStatus)
        } catch (e: Throwable) {
            chatErrorHandler.handleError(e)
        }
    }

    private fun resolveStatus(status: ChatEventStatus): ChatEventStatus {
        // Only toUpload is rewritten, becoming waitingChatCreation while the stored email is
        // empty. localOnly and any other status pass through unchanged, even without an email.
        return if (status == ChatEventStatus.toUpload && !hasEmail()) ChatEventStatus.waitingChatCreation else status
    }

    private fun hasEmail() = beaconDatastore.email.isNotEmpty()
}
