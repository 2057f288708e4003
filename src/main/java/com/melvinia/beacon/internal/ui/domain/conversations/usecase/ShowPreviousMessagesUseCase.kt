/*
 * Turns a fetched page of conversations into a ConversationsState, and returns Idle without
 * fetching when no email is stored.
 */
package com.melvinia.beacon.internal.ui.domain.conversations.usecase

import app.ui.state.ConversationsState
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview

internal class ShowPreviousMessagesUseCase(
    private val dataStore: BeaconDatastore,
    private val getConversationsUseCase: GetConversationsUseCase
) {

    /**
     * This is used only for the first page: an empty list becomes Empty, and a non-empty list
     * becomes Conversations with the hasMore flag.
     */
    private fun toResult(list: List<BeaconConversationPreview>, hasMore: Boolean) =
        if (list.isEmpty()) {
            ConversationsState.Empty
        } else {
            ConversationsState.Conversations(list, hasMore)
        }

    suspend fun loadPreviousMessages(page: Int = 1): ConversationsState {
        if (!dataStore.userHasEmail()) return ConversationsState.Idle

        // Later pages always give MoreConversations; for example, page 2 with every preview
        // filtered out still returns MoreConversations with an empty list.
        return getConversationsUseCase.getConversations(page).let { result ->
            if (result.initLoad)
                toResult(result.conversations, result.hasMorePages)
            else
                ConversationsState.MoreConversations(result.conversations, result.hasMorePages)
        }
    }
}
