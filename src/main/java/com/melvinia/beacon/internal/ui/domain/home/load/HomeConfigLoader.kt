/*
 * Builds the home screen configuration from the fetched remote config and picks one of three
 * HomeConfig variants by whether messaging and docs are enabled. Calls run in a fixed order: the
 * signature is stored, the config is fetched, the customer is identified, agents are fetched, then
 * the chosen variant does its own lookups. When neither feature is enabled, HomeException is
 * thrown.
 */
package com.melvinia.beacon.internal.ui.domain.home.load

import app.data.store.BeaconRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.ui.common.usecase.ChatAgentAvailabilityUseCase
import com.melvinia.beacon.internal.ui.common.usecase.IdentifyCustomerUseCase
import com.melvinia.beacon.internal.ui.domain.home.HomeException
import com.melvinia.beacon.internal.ui.model.ArticleUI
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.HomeConfig
import com.melvinia.beacon.model.FocusMode

internal class HomeConfigLoader(
        private val datastore: BeaconDatastore,
        private val repository: BeaconRepository,
        private val identifyCustomerUseCase: IdentifyCustomerUseCase,
        private val chatAgentAvailabilityUseCase: ChatAgentAvailabilityUseCase,
        private val getSuggestionsUseCase: HomeArticlesLoader) {

    /**
     * Stores the signature before any repository call, so it is already set when the config,
     * customer and agent requests below run. An empty signature keeps the stored one.
     */
    suspend fun loadHomeConfig(signature: String): HomeConfig {
        if (signature.isNotEmpty()) datastore.signature = signature

        val fetchedConfig = repository.fetchConfig()
        // This runs for every config before a variant is chosen, so it still runs when
        // HomeException is thrown below.
        identifyCustomerUseCase.identifyCustomer()

        // Agents are requested only when messaging is on; otherwise an empty list is used, and the
        // answers-only variant never reads it.
        val fetchedAgents = if (!fetchedConfig.messagingEnabled) emptyList() else repository.fetchAgents()

        return when {
            // Both flags being true must be tested first, because that case would also match the
            // messaging-only branch below.
            fetchedConfig.messagingEnabled && fetchedConfig.docsEnabled ->
                loadAskAnswers(fetchedConfig.display.focusMode, fetchedConfig.messaging.chatEnabled, fetchedAgents)

            fetchedConfig.messagingEnabled ->
                loadAskOnly(fetchedConfig.messaging.chatEnabled, fetchedAgents)

            fetchedConfig.docsEnabled ->
                loadAnswersOnly()

            else -> throw HomeException()
        }
    }

    private suspend fun loadAnswersOnly(): HomeConfig.AnswersOnly {
        val items = getSuggestionsUseCase.loadSuggestedArticles()
        val articles = items.toArticleUis()
        return HomeConfig.AnswersOnly(suggestions = articles)
    }

    private suspend fun loadAskOnly(chatEnabled: Boolean, agents: List<BeaconAgent>): HomeConfig.AskOnly {
        val chatAvailable = isChatAvailable(chatEnabled)
        // The fetched flag is written to the datastore and then read back for the config, so the
        // stored value and the returned one always match.
        datastore.hasPreviousConversations = fetchHasPreviousConversations()
        return HomeConfig.AskOnly(datastore.hasPreviousConversations, chatAvailable, agents)
    }

    private suspend fun loadAskAnswers(
            focusMode: FocusMode,
            chatEnabled: Boolean,
            agents: List<BeaconAgent>
    ): HomeConfig.AskAnswers {
        val chatAvailable = isChatAvailable(chatEnabled)
        datastore.hasPreviousConversations = fetchHasPreviousConversations()
        val items = getSuggestionsUseCase.loadSuggestedArticles()
        val articles = items.toArticleUis()

        return HomeConfig.AskAnswers(articles, agents, datastore.hasPreviousConversations, chatAvailable, focusMode)
    }

    /**
     * A disabled chat gives false at once, without asking the availability use case.
     */
    private suspend fun isChatAvailable(chatEnabled: Boolean) = if (!chatEnabled) false else chatAgentAvailabilityUseCase.isAvailable()

    private suspend fun fetchHasPreviousConversations(): Boolean {
        // Without a stored email, no count is requested and the answer is false; otherwise any
        // count above zero, such as 1, gives true.
        if (!datastore.userHasEmail()) return false
        val conversationCount = repository.fetchConversationCount()
        return conversationCount > 0
    }

    private fun List<ArticleApi>.toArticleUis() = map { ArticleUI.fromApi(it) }
}
