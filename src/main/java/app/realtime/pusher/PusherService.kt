package app.realtime.pusher

import app.chat.repository.ChatRepository
import app.data.store.LoadSource
import com.melvinia.beacon.internal.chat.model.EventType
import com.melvinia.beacon.internal.chat.model.UserApi
import com.melvinia.beacon.internal.core.api.ServerSetting
import com.melvinia.beacon.ui.BuildConfig
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.connection.ConnectionState
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import timber.log.Timber

/**
 * Owns the realtime connection of the current chat: its private channel (messages, chat events)
 * and presence channel, both delivering every chat event name to the listeners. With the server
 * setting the client connects to that host and port without TLS; otherwise to the Pusher cluster.
 */
internal class PusherService(
    private val chatRepository: ChatRepository,
    private val authorizer: PusherAuthorizer,
    private val privateEventListener: PrivateEventListener,
    private val presenceEventListener: PresenceEventListener,
    moshi: Moshi = Moshi.Builder().build()
) {
    private val pusher: Pusher by lazy { Pusher(BuildConfig.PUSHER_APP_KEY, createOptions()) }

    private val userAdapter = moshi.adapter<Map<String, Any>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )

    private var privateChannelName: String? = null
    private var presenceChannelName: String? = null

    val isConnected: Boolean
        get() = pusher.connection.state == ConnectionState.CONNECTED

    private fun createOptions(): PusherOptions {
        val options = PusherOptions().setAuthorizer(authorizer)
        val server = ServerSetting.url()
        return if (server != null) {
            options.setHost(server.host())
                .setWsPort(server.port())
                .setEncrypted(false)
        } else {
            options.setCluster(BuildConfig.PUSHER_APP_CLUSTER)
                .setEncrypted(true)
        }
    }

    /**
     * Connects and joins the stored chat's channels; without a stored chat nothing happens. A
     * channel whose auth failed, or whose listener saw the failure, is joined again.
     */
    suspend fun connect() {
        val chat = chatRepository.fetchChat(LoadSource.CACHE) ?: return

        if (authorizer.hasFailures() || privateEventListener.authFailed || presenceEventListener.authFailed) {
            authorizer.clearFailures()
            unsubscribeAll()
        }

        if (pusher.connection.state == ConnectionState.DISCONNECTED) {
            pusher.connect()
        }

        if (chat.pusherPrivate.isNotEmpty() && pusher.getPrivateChannel(chat.pusherPrivate) == null) {
            pusher.subscribePrivate(chat.pusherPrivate, privateEventListener, *EventType.eventNames())
        }
        if (chat.pusherPresence.isNotEmpty() && pusher.getPresenceChannel(chat.pusherPresence) == null) {
            pusher.subscribePresence(chat.pusherPresence, presenceEventListener, *EventType.eventNames())
        }
        privateChannelName = chat.pusherPrivate
        presenceChannelName = chat.pusherPresence
    }

    fun disconnect() {
        unsubscribeAll()
        pusher.disconnect()
    }

    /**
     * Tells the agent's side who the customer is and whether the chat screen is showing, as a
     * client event on the private channel. Dropped while the channel is not joined.
     */
    fun sendUser(user: UserApi, isHatchUiAvailable: Boolean) {
        val channel = privateChannelName
            ?.let { pusher.getPrivateChannel(it) }
            ?.takeIf { it.isSubscribed }
        if (channel == null) {
            Timber.d("Not sending the user: no realtime channel")
            return
        }
        channel.trigger(
            CLIENT_USER_EVENT,
            userAdapter.toJson(mapOf("user" to user, "isHatchUiAvailable" to isHatchUiAvailable))
        )
    }

    private fun unsubscribeAll() {
        privateChannelName
            ?.takeIf { pusher.getPrivateChannel(it) != null }
            ?.let { pusher.unsubscribe(it) }
        presenceChannelName
            ?.takeIf { pusher.getPresenceChannel(it) != null }
            ?.let { pusher.unsubscribe(it) }
        privateChannelName = null
        presenceChannelName = null
    }

    companion object {
        private const val CLIENT_USER_EVENT = "client-user"
    }
}
