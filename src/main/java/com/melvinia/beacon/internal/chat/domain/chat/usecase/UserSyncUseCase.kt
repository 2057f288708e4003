package com.melvinia.beacon.internal.chat.domain.chat.usecase

import app.realtime.pusher.PusherService
import app.chat.repository.ChatRepository
import com.melvinia.beacon.internal.chat.model.Mapper

/**
 * Use case responsible for sending the current user's information to the Pusher service.
 */
internal class UserSyncUseCase(
    private val chatRepository: ChatRepository,
    private val mapper: Mapper,
    private val pusherService: PusherService
) {
    /**
     * Sends the current user to Pusher.
     * Only sends data if Pusher is connected.
     */
    fun syncUser(isHatchUiAvailable: Boolean) {
        // When Pusher is disconnected, this does nothing, and nothing here queues the user for a
        // later send.
        if (pusherService.isConnected) {
            sendUserToPusher(isHatchUiAvailable)
        }
    }

    private fun sendUserToPusher(isHatchUiAvailable: Boolean) {
        // getCustomer gives the mapper a value even when no chat is stored.
        val user = chatRepository.getCustomer()
        val userApi = mapper.mapToApi(user)
        pusherService.sendUser(userApi, isHatchUiAvailable = isHatchUiAvailable)
    }
}
