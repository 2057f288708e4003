/*
 * Creates, caches and refreshes the envelope record of the current chat and resolves its agent and
 * customer users. The current chat id lives in chatDatastore: createChat sets it through
 * cacheEnvelope from the server reply, and every lookup, refresh and agent update afterwards reads
 * it. Server replies are turned into database rows by mapper and written to chatDao, while user
 * records go through userRepo.
 */
package app.chat.repository

import app.data.store.LoadSource
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.data.local.db.ChatEnvelopeDao
import com.melvinia.beacon.internal.chat.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.chat.data.local.db.ChatRecord
import com.melvinia.beacon.internal.chat.data.local.db.UserEntity
import com.melvinia.beacon.internal.chat.data.local.db.UserPresets
import com.melvinia.beacon.internal.chat.model.ChatEnvelopeApi
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.model.TimelineEvent
import com.melvinia.beacon.model.BeaconUser

internal class ChatRepository(
    private val chatIdGenerator: ChatIdGenerator,
    private val beaconApiClient: BeaconUiApi,
    private val chatApiClient: ChatDataSource,
    private val chatDatastore: ChatDatastore,
    private val chatDao: ChatEnvelopeDao,
    private val userRepo: UserRepository,
    private val mapper: Mapper
) {

    /**
     * Sets the current chat id and saves the customer, then inserts the mapped row and returns it.
     */
    private fun cacheEnvelope(api: ChatEnvelopeApi): ChatEnvelopeDB {
        chatDatastore.chatId = api.id
        userRepo.saveUser(api.customer)
        return mapper.mapToDb(api)
            .also { chatDao.insert(it) }
    }

    private fun findChat(chatId: String): ChatEnvelopeDB? {
        return chatDao.findById(chatId)
    }

    fun getAgent(): UserEntity? {
        val envelope = findChat(chatDatastore.chatId)
        // Null when no envelope is stored or when it has no agent id.
        return envelope?.agentId?.let(userRepo::getUser)
    }

    suspend fun fetchChat(source: LoadSource = LoadSource.REMOTE): ChatEnvelopeDB? {
        // CACHE reads the stored row, which may be null; any other source goes to the server.
        return when (source) {
            LoadSource.CACHE -> {
                findChat(chatDatastore.chatId)
            }
            else -> {
                refreshChat()
            }
        }
    }

    internal suspend fun refreshChat(): ChatEnvelopeDB {
        // A null server reply throws here; a valid one updates the stored row, unlike
        // cacheEnvelope, which inserts.
        return chatApiClient.fetchChat(chatDatastore.chatId)!!
            .let(mapper::mapToDb)
            .also { chatDao.update(it) }
    }

    /**
     * The signed token is stored as the chat token before the first chat call. The generated id is only sent; the
     * cached id comes from the response.
     */
    suspend fun createChat(text: String, user: BeaconUser, events: List<TimelineEvent>, parentId: String?): ChatEnvelopeDB {
        val signedToken = beaconApiClient.getSignedToken(user.name)
        chatDatastore.chatToken = signedToken

        val chatId = chatIdGenerator.generateId()
        val apiResponse = chatApiClient.addTimelineEvents(chatId, text, events, parentId)
        // A null reply throws before anything is cached, though the signed token was already
        // stored.
        return cacheEnvelope(apiResponse!!)
    }

    fun saveAgent(agent: UserApi) {
        // A null id returns without saving; a non-numeric id throws NumberFormatException from
        // toLong.
        val agentId = agent.id?.toLong() ?: return
        userRepo.saveUser(agent)
        chatDao.updateAgentId(agentId, chatDatastore.chatId)
    }

    fun getCustomer(): UserEntity {
        val envelope = findChat(chatDatastore.chatId)
        // With no stored envelope, a preset customer is returned, so this never yields null.
        return if (envelope == null) {
            UserPresets.createCustomerUser()
        } else {
            userRepo.getUser(envelope.customerId)
        }
    }

    /**
     * The stored current chat with its count of events still to send; null without one.
     */
    fun loadChatRecord(): ChatRecord? = chatDao.loadChatRecord(chatDatastore.chatId)
}
