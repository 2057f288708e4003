/*
 * Answers data requests through apiClient, which mostly pass straight through. Config and agents
 * are cached, with their load times kept in this instance. isStale decides when to refetch them,
 * using an age limit and a check that the stored beacon id still matches the config. fetchConfig
 * always returns the datastore's config with overrides and applies its colour and labels to the
 * shared theme objects.
 */
package app.data.store

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.Labels
import com.melvinia.beacon.internal.ui.extensions.parseColor
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.BeaconConversation
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.ui.model.BeaconConversationsApi
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import org.threeten.bp.LocalDateTime

internal class BeaconRepositoryImpl(
  private val apiClient: com.melvinia.beacon.internal.ui.api.BeaconUiApi,
  private val datastore: BeaconDatastore,
  private val beaconColours: com.melvinia.beacon.internal.ui.common.BeaconColours,
  private val stringResolver: com.melvinia.beacon.internal.ui.common.BeaconStrings
) : BeaconRepository {
  /**
   * A null load time means nothing has been loaded yet, and isStale treats it as stale.
   */
  private var configLoadedAt: LocalDateTime? = null
  private var agentsLoadedAt: LocalDateTime? = null
  private var agents = listOf<BeaconAgent>()

  private fun cacheConfig(config: BeaconConfig) {
    // An invalid config is neither cached nor timestamped, so the next fetchConfig fetches again.
    if (config.isValid()) {
      datastore.config = config
      configLoadedAt = LocalDateTime.now()
    }
  }

  private fun applyTheme(color: String?, labels: Labels?) {
    color?.let { beaconColours.primaryColor = it.parseColor() }
    // Null labels reset the strings to a default Labels() rather than keeping earlier ones.
    stringResolver.setLabels(labels ?: Labels())
  }

  /**
   * Example: with a load at 12:00:00 and maxAgeSeconds 60, a call at 12:00:59 checks 11:59:59,
   * which is not after the load, so the data is fresh. A call at 12:01:01 checks 12:00:01, so the
   * data is stale. A changed beacon id always counts as stale.
   */
  private fun isStale(time: LocalDateTime?, maxAgeSeconds: Long): Boolean =
    when (time != null && datastore.beaconId == datastore.configWithOverrides.id) {
      true -> LocalDateTime.now().minusSeconds(maxAgeSeconds).isAfter(time)
      else -> true
    }

  override suspend fun getConversations(page: Int): BeaconConversationsApi =
    apiClient.fetchConversations(page)

  override suspend fun search(query: String, pageNumber: Int): BeaconArticleSearchApi =
    apiClient.searchArticles(query, pageNumber)

  override suspend fun getArticleDetails(id: String): BeaconArticleDetails =
    apiClient.getArticleDetails(id)

  override suspend fun fetchFallbackArticles(): List<ArticleApi> = apiClient.getArticles()

  override suspend fun getConversationThreads(
    conversationId: String,
    pageNumber: Int
  ): BeaconConversationThreadsApi =
    apiClient.getConversationThreads(conversationId, pageNumber)

  override suspend fun getConversation(conversationId: String): BeaconConversation =
    apiClient.getConversation(conversationId)

  override suspend fun fetchConfig(): BeaconConfig {
    // Only fetch config once a minute
    if (isStale(configLoadedAt, 60)) {
      // If getConfig throws, configLoadedAt is unchanged, so the next call tries again.
      cacheConfig(apiClient.getConfig())
    }

    // The stored config is returned rather than the fetched one. A fresh cache or an invalid fetch
    // still yields the last stored config.
    val config = datastore.configWithOverrides
    applyTheme(config.display.color, config.labels)
    return config
  }

  override suspend fun fetchConversationCount(): Int = apiClient.getConversationCount()

  /**
   * When custom fields are disabled, no network call is made.
   */
  override suspend fun getCustomFields(): List<BeaconCustomField> = when {
    !datastore.contactFormOptions.customFieldsEnabled -> emptyList()
    else -> apiClient.getCustomFields()
  }

  override suspend fun fetchAgents(): List<BeaconAgent> {
    // Only fetch agents every 3 mins if necessary
    if (isStale(agentsLoadedAt, 180)) {
      // If getAgents throws, both the cached list and its timestamp keep their previous values.
      agents = apiClient.getAgents()
      agentsLoadedAt = LocalDateTime.now()
    }
    return agents
  }
}
