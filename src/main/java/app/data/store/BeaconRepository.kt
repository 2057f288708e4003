/*
 * Declares the suspending loads the screens make: article search and details, fallback articles,
 * conversations with their threads and count, config, custom fields and agents. Each call suspends
 * until its result is ready, so it must be made from a coroutine.
 */
package app.data.store

import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

/**
 * The data the screens load; config and agents are cached for a while.
 */
internal interface BeaconRepository {
    suspend fun getConversations(page: Int): BeaconConversationsApi
    suspend fun search(query: String, pageNumber: Int): BeaconArticleSearchApi
    suspend fun getArticleDetails(id: String): BeaconArticleDetails

    /**
     * The beacon's own suggestions, shown when the host app set none.
     */
    suspend fun fetchFallbackArticles(): List<ArticleApi>
    suspend fun getConversationThreads(conversationId: String, pageNumber: Int): BeaconConversationThreadsApi
    suspend fun getConversation(conversationId: String): BeaconConversation
    /**
     * The shown implementation refetches only when 60 seconds have passed or the stored beacon id
     * no longer matches the config's id.
     */
    suspend fun fetchConfig(): BeaconConfig
    suspend fun fetchConversationCount(): Int
    suspend fun getCustomFields(): List<BeaconCustomField>
    /**
     * The same rule holds with 180 seconds, and between refetches the last list is returned.
     */
    suspend fun fetchAgents(): List<BeaconAgent>
}
