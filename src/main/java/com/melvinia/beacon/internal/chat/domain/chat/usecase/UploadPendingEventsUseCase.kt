package com.melvinia.beacon.internal.chat.domain.chat.usecase

import app.chat.repository.ChatEventRepository
import app.chat.repository.UserRepository
import com.melvinia.beacon.internal.chat.data.local.db.EventDao.EventFull
import com.melvinia.beacon.internal.chat.data.local.db.UserEntity
import com.melvinia.beacon.internal.chat.model.Mapper
import timber.log.Timber

/**
 * The purpose of this class is to upload events that have
 * status waitingChatCreation to the backend.
 */
class UploadPendingEventsUseCase internal constructor(
    private val chatEventRepository: ChatEventRepository,
    private val chatUserRepository: UserRepository,
    private val mapper: Mapper
) {

    suspend fun uploadEventsForChat(customerId: Long) {
        uploadPendingEvents(chatUserRepository.getUser(customerId))
    }

    internal suspend fun uploadPendingEvents(
        user: UserEntity
    ) {
        // Every event still held as waitingChatCreation is sent for this user.
        val pendingEvents = chatEventRepository.getWaitingChatCreationEvents()

        // Each event is given the user as its author before mapping. There is no catch
        // here, so a failing sendEvent stops the loop and leaves later events unsent.
        pendingEvents.forEach { event ->
            chatEventRepository.updateEventAuthorId(event.id, user.id)

            val eventFull = EventFull(event, user)

            val api = mapper.mapToApi(event = eventFull)

            chatEventRepository.sendEvent(api)
        }

        Timber.d("Uploaded ${pendingEvents.size} events now that chat has been created")
    }
}
