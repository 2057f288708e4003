/*
 * Turns a picked file into a chat message event and hands it to the event repository for upload.
 * sendAttachment builds a ChatAttachment from the file's name, size and type. It wraps that as the
 * only attachment of a message event with an empty body, then passes it to uploadEvent.
 * uploadEvent routes any failure to the error handler instead of throwing.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecase

import android.net.Uri
import app.storage.document.compat.DocumentFileCompat as Attachment
import app.chat.repository.ChatEventRepository
import app.chat.repository.ChatIdGenerator
import app.chat.repository.ChatRepository
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.ThumbnailUrl

internal class SendAttachmentUseCase(
    private val chatIdGenerator: ChatIdGenerator,
    private val chatEventRepository: ChatEventRepository,
    private val chatRepository: ChatRepository,
    private val mapper: Mapper,
    private val chatErrorHandler: ChatErrorHandler
) {

    suspend fun sendAttachment(uri: Uri, document: Attachment) {
        val chatAttachment = toChatAttachment(uri, document)
        val chatEvent = toChatEventApi(chatAttachment)
        uploadEvent(chatEvent)
    }

    /**
     * Internal rather than private, so other code in the module can resend a prebuilt event
     * through the same error handling.
     */
    internal suspend fun uploadEvent(chatEvent: ChatEventApi) {
        try {
            // Attachments always go in as toUpload, with no email check moving them to
            // waitingChatCreation as text messages get.
            chatEventRepository.updateAndSend(chatEvent, ChatEventStatus.toUpload)
        } catch (e: Throwable) {
            chatErrorHandler.handleError(e)
        }
    }

    /**
     * The remote url starts empty and the thumbnail is a default ThumbnailUrl, so at this point
     * the file is reachable only through localUri.
     */
    private fun toChatAttachment(
        uri: Uri,
        document: Attachment
    ) = ChatAttachment(
        id = chatIdGenerator.generateId(),
        name = document.name,
        url = "",
        size = document.size,
        type = document.type,
        thumbnailUrl = ThumbnailUrl(),
        localUri = uri
    )

    /**
     * The attachment and the event each call generateId, so one send uses two ids. The author
     * comes from getCustomer, so an event is built even with no chat.
     */
    private fun toChatEventApi(chatAttachment: ChatAttachment) =
        ChatEventApi(
            id = chatIdGenerator.generateId(),
            type = ChatEventType.message,
            body = "",
            author = mapper.mapToApi(chatRepository.getCustomer()),
            attachments = listOf(chatAttachment)
        )
}
