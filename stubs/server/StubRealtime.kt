// Stand-in for the real help-desk servers (for tests and the start example only): the realtime
// socket, speaking the Pusher protocol that the Pusher Java client 2.0.2 uses, on the stand-in's port.
package stubserver

import com.squareup.moshi.Moshi
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/**
 * Names of the agent-side events the stand-in sends on a chat's channels, all in one place; they
 * are the ones the library's chat.model.EventType and EventAction read. Typing comes from the
 * agent's Pusher client, hence the client- prefix.
 */
object RealtimeEvents {
    const val MESSAGE_ADDED = "message.added"
    const val MESSAGE_UPDATED = "message.updated"
    const val AGENT_JOINED = "agent.joined"
    const val USER_TYPING = "client-user.typing"
    const val USER_STOPPED_TYPING = "client-user.stopped-typing"
    const val EVENT_ADDED = "event.added"
    const val CUSTOMER_INACTIVE = "customer.inactive"
    const val CHAT_ENDED = "chat.ended"

    /** Action of an EVENT_ADDED event when the agent leaves the chat. */
    const val ACTION_AGENT_DISCONNECTED = "agent_disconnected"
}

/**
 * Connections, subscriptions and channel auth. A subscription to a private- or presence- channel
 * must carry the auth that [sign] gave for that socket id and channel (as pusher/auth hands it out).
 */
internal class StubRealtime(moshi: Moshi, private val onClientEvent: (channel: String, event: String, data: String) -> Unit) {

    private val json = moshi.adapter(Any::class.java).serializeNulls()
    private val secret = UUID.randomUUID().toString()
    private val nextSocket = AtomicLong(1000)
    private val sockets = ConcurrentHashMap<String, Connection>()

    fun upgrade(appKey: String): MockResponse = MockResponse().withWebSocketUpgrade(Connection(appKey))

    /** "key:signature" for the socket and channel (and presence channel_data), or null for an unknown socket. */
    fun sign(socketId: String, channel: String, channelData: String?): String? {
        val connection = sockets[socketId] ?: return null
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val signed = listOfNotNull(socketId, channel, channelData).joinToString(":")
        val signature = mac.doFinal(signed.toByteArray()).joinToString("") { "%02x".format(it) }
        return "${connection.appKey}:$signature"
    }

    /** Sends the event once to each connection of the chat: on its private channel, else on its presence channel. */
    fun publish(privateChannel: String, presenceChannel: String, event: String, data: Map<String, Any?>) {
        sockets.values.forEach { connection ->
            val channel = listOf(privateChannel, presenceChannel).firstOrNull { connection.channels.containsKey(it) }
            if (channel != null) connection.send(event, channel, json.toJson(data))
        }
    }

    /** True while some connection is subscribed to the channel. */
    fun isSubscribed(channel: String) = sockets.values.any { it.channels.containsKey(channel) }

    inner class Connection(val appKey: String) : WebSocketListener() {
        private val socketId = "${nextSocket.incrementAndGet()}.${(Math.random() * 1_000_000).toLong()}"
        private var socket: WebSocket? = null
        /** Subscribed channel to its presence channel_data ("" for private channels). */
        val channels = ConcurrentHashMap<String, String>()

        fun send(event: String, channel: String?, data: String) {
            socket?.send(json.toJson(mapOf("event" to event, "channel" to channel, "data" to data).filterValues { it != null }))
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            sockets[socketId] = this
            send("pusher:connection_established", null, json.toJson(mapOf("socket_id" to socketId, "activity_timeout" to 120)))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = json.fromJson(text) as Map<*, *>
            val event = message["event"] as String
            val data = message["data"].let { if (it is String) it else json.toJson(it.normalized()) }
            when {
                event == "pusher:ping" -> send("pusher:pong", null, "{}")
                event == "pusher:subscribe" -> subscribe(json.fromJson(data) as Map<*, *>)
                event == "pusher:unsubscribe" -> channels.remove((json.fromJson(data) as Map<*, *>)["channel"])
                event.startsWith("client-") -> {
                    val channel = message["channel"] as String
                    if (channels.containsKey(channel)) onClientEvent(channel, event, data)
                }
            }
        }

        private fun subscribe(data: Map<*, *>) {
            val channel = data["channel"] as String
            val channelData = data["channel_data"] as String?
            val needsAuth = channel.startsWith("private-") || channel.startsWith("presence-")
            if (needsAuth && (data["auth"] == null || data["auth"] != sign(socketId, channel, channelData))) {
                send("pusher:error", null, json.toJson(mapOf("code" to 4009, "message" to "Invalid signature for $channel")))
                return
            }
            channels[channel] = channelData ?: ""
            val succeeded = if (channel.startsWith("presence-")) mapOf("presence" to presence(channel)) else emptyMap()
            send("pusher_internal:subscription_succeeded", channel, json.toJson(succeeded))
        }

        /** ids, hash and count of the members subscribed to a presence channel. */
        private fun presence(channel: String): Map<String, Any?> {
            val members = sockets.values.mapNotNull { it.channels[channel] }.map { json.fromJson(it) as Map<*, *> }
            val hash = members.associate { it["user_id"].toString() to it["user_info"] }
            return mapOf("ids" to hash.keys.toList(), "hash" to hash, "count" to hash.size)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(socketId)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(socketId)
        }
    }
}
