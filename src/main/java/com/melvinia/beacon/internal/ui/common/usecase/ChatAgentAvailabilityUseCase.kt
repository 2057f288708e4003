package com.melvinia.beacon.internal.ui.common.usecase

import com.melvinia.beacon.internal.chat.api.ChatDataSource

/**
 * Tells whether any agent is available to take a chat right now.
 */
internal class ChatAgentAvailabilityUseCase(private val chatDataSource: ChatDataSource) {

    suspend fun isAvailable(): Boolean = !chatDataSource.getAvailableAgents().isNullOrEmpty()
}
