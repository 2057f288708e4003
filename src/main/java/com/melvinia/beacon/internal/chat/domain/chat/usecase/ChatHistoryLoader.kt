package com.melvinia.beacon.internal.chat.domain.chat.usecase

import app.chat.repository.ChatRepository
import app.chat.state.ChatState as ChatHistoryState
import app.data.store.BeaconRepository
import app.data.store.LoadSource
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.chat.common.ChatState
import com.melvinia.beacon.internal.chat.model.Mapper

internal class ChatHistoryLoader(
    private val datastore: BeaconDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val mapper: Mapper,
    private val beaconRepository: BeaconRepository
) {
    private val isChatEnabled: Boolean get() = chatState.isEnabled()

    /**
     * A null id, 0 or 1 all fail this check. For example, 2 is the smallest id that passes.
     */
    private fun isAboveMinimumId(id: Long?): Boolean = id != null && id > 1

    /**
     * Determines what chat state to display.
     *
     * - [ChatHistoryState.Started] if the chat has started, a user exists and [minId] is above 1
     * - [ChatHistoryState.Initial] with the agents from the beacon repository otherwise
     */
    internal suspend fun loadRecentEvents(minId: Long?): ChatHistoryState {
        val user = chatRepository.getAgent()
        // All three conditions must hold. A started chat whose id is 1 or lower still gets the
        // Initial state with the agents.
        if (chatState.hasStarted() && user != null && isAboveMinimumId(minId)) {
            return ChatHistoryState.Started(
                datastore.contactFormOptions.allowAttachments,
                mapper.mapToUi(user)
            )
        } else {
            return ChatHistoryState.Initial(beaconRepository.fetchAgents())
        }
    }

    suspend fun loadChatHistory(): ChatHistoryState {
        val localChat =
            chatRepository.fetchChat(source = LoadSource.CACHE)
                ?: return ChatHistoryState.Idle

        // A disabled or closed chat returns Idle, the same as having no cached chat, and recent
        // events are not loaded.
        if (!isChatEnabled || localChat.hasEnded()) {
            return ChatHistoryState.Idle
        }

        return loadRecentEvents(localChat.lastEventId)
    }
}
