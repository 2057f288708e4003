// Stand-in for the real help-desk servers (for tests and the start example only): what the stand-in
// keeps from the requests it gets, and the data file it answers from.
package stubserver

import com.squareup.moshi.Moshi
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArrayList

/** A file the stand-in received (upload) or an agent sent. */
class StubFile(val id: String, val name: String, val mimeType: String, val bytes: ByteArray, val createdAt: String = now())

/** An agent from the data file. */
class StubAgent(val id: Long, val name: String, val initials: String, val image: String, val available: Boolean)

/** A customer, known by email (or by device id while there is no email). */
class StubCustomer(val id: Long, val key: String) {
    @Volatile var email = ""
    @Volatile var deviceId = ""
    @Volatile var name = ""
    /** The last identify (PUT customers) body; null until the library identifies the customer. */
    @Volatile var profile: Map<String, Any?>? = null
}

/** One message of a conversation; agent == null for the customer's own messages. */
class StubThread(val id: Long, val agent: StubAgent?, val body: String, val attachments: List<StubFile>) {
    val createdAt = now()
    @Volatile var viewed = agent == null
}

/** A conversation from the contact form; request is the body it was created with. */
class StubConversation(val id: Long, val customer: StubCustomer, val request: Map<String, Any?>) {
    val subject: String get() = request["subject"] as? String ?: ""
    /** Oldest first. */
    val threads = CopyOnWriteArrayList<StubThread>()
    /** Bodies of PUT .../mobile-subscriber. */
    val pushSubscriptions = CopyOnWriteArrayList<Map<String, Any?>>()
}

/** A chat event; exactly one of customer/agent is set. */
class StubChatEvent(
    val id: String,
    @Volatile var body: String,
    val customer: StubCustomer?,
    val agent: StubAgent?,
    val attachments: List<StubFile>
) {
    val createdAt = now()
}

/** A chat; start is the body it was started with (PUT v1/chats/{id}). */
class StubChat(val id: String, val customer: StubCustomer, val start: Map<String, Any?>) {
    val createdAt = now()
    @Volatile var agent: StubAgent? = null
    @Volatile var endedAt: String? = null
    @Volatile var beaconClosedCount = 0
    val events = CopyOnWriteArrayList<StubChatEvent>()
    /** Client events the library sent on the chat's channels: name to data JSON. */
    val clientEvents = CopyOnWriteArrayList<Pair<String, String>>()
    val privateChannel get() = "private-chat-$id"
    val presenceChannel get() = "presence-chat-$id"
}

/** A push token (PUT .../mobile-apps/{appId}/push-tokens/{deviceId}). */
class StubPushToken(val customer: StubCustomer, val appId: String, val deviceId: String, val body: Map<String, Any?>)

/** The data file: beacon config, agents, contact-form fields, suggestions, articles, page sizes. */
internal class StubData(path: String, moshi: Moshi) {
    private val root = moshi.adapter(Any::class.java).fromJson(File(path).readText()).normalized() as Map<*, *>

    val beaconId = root["beaconId"] as String
    val config = root["config"] as Map<*, *>
    val customFields = root["customFields"] as List<*>
    val suggestions = (root["suggestions"] as List<*>).map { it as Map<*, *> }
    val articles = (root["articles"] as List<*>).map { it as Map<*, *> }
    val agents = (root["agents"] as List<*>).map { it as Map<*, *> }.map {
        StubAgent((it["id"] as Number).toLong(), it["name"] as String, it["initials"] as String,
            it["image"] as String, it["available"] as Boolean)
    }

    fun pageSize(kind: String) = ((root["pageSize"] as Map<*, *>)[kind] as Number).toInt()

    fun article(id: String) = articles.firstOrNull { it["id"] == id }
}

internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/** Moshi reads every number as Double: whole ones become Long, so ids are written back as 5, not 5.0. */
internal fun Any?.normalized(): Any? = when (this) {
    is Double -> if (this == Math.floor(this) && !isInfinite()) toLong() else this
    is Map<*, *> -> entries.associate { it.key to it.value.normalized() }
    is List<*> -> map { it.normalized() }
    else -> this
}
