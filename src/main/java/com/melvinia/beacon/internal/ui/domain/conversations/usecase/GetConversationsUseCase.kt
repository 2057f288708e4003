/*
 * Fetches one page of conversation previews from the repository and wraps it in a
 * ConversationsResult, dropping previews that have no threads.
 */
package com.melvinia.beacon.internal.ui.domain.conversations.usecase

import app.data.store.BeaconRepository
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview

internal class GetConversationsUseCase(
    private val repository: BeaconRepository
) {

    /**
     * A page can come back shorter or even empty while hasMorePages is still true.
     */
    private fun filterWithThreads(conversations: List<BeaconConversationPreview>) =
        conversations.filter { it.threadCount > 0 }

    suspend fun getConversations(page: Int): ConversationsResult {
        return repository.getConversations(page).let { result ->
            ConversationsResult(
                conversations = filterWithThreads(result.items),
                hasMorePages = result.paging.hasMore(),
                initLoad = page == INITIAL_PAGE_COUNT
            )
        }
    }

    companion object {
        /**
         * getConversations(1) sets initLoad to true; any other page number sets it to false.
         */
        private const val INITIAL_PAGE_COUNT = 1
    }
}
