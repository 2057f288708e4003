// Stand-in for the real help-desk servers (for tests and the start example only; not the real
// service). One MockWebServer answers every host the library names, routed by path: the Beacon API
// (/v1/{beaconId}/...), the config/agents/suggestions CDN (/v1/{beaconId}, .../agents,
// .../docs/suggestions), the chat API (/v1/chats/..., /v1/pusher/auth, /v2/beacon/{beaconId}/agents)
// and the realtime socket (/app/{key}). It keeps what it is sent and answers from that and from
// the data file; what an agent does happens only when a test or the example calls it here.
package stubserver

import com.squareup.moshi.Moshi
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubServer {

    private val moshi = Moshi.Builder().build()
    private val json = moshi.adapter(Any::class.java).serializeNulls()
    private val data = StubData(DATA_FILE, moshi)
    private val server = MockWebServer()
    private val realtime = StubRealtime(moshi, ::onClientEvent)
    private val ids = AtomicLong(5000)
    private val failures = ConcurrentHashMap<String, Int>()
    private val customers = CopyOnWriteArrayList<StubCustomer>()
    private val conversations = CopyOnWriteArrayList<StubConversation>()
    private val chats = CopyOnWriteArrayList<StubChat>()
    private val pushTokens = CopyOnWriteArrayList<StubPushToken>()
    /** Uploaded conversation attachments not yet sent in a conversation or reply. */
    private val uploads = ConcurrentHashMap<String, Pair<StubCustomer, StubFile>>()
    private val chatTokens = ConcurrentHashMap<String, StubCustomer>()
    private var baseUrl = ""

    /** The beacon id of the data file; other beacon ids get 404. */
    val beaconId: String get() = data.beaconId

    /** Starts on the port (0: any free one) and returns the base URL, e.g. http://localhost:PORT/. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(port)
        baseUrl = server.url("/").toString()
        return baseUrl
    }

    fun shutdown() = server.shutdown()

    fun customers(): List<StubCustomer> = customers.toList()
    fun conversations(): List<StubConversation> = conversations.toList()
    fun chats(): List<StubChat> = chats.toList()
    fun pushTokens(): List<StubPushToken> = pushTokens.toList()

    /** True while the library is subscribed to one of the chat's realtime channels. */
    fun isListening(chatId: String) =
        chat(chatId).let { realtime.isSubscribed(it.privateChannel) || realtime.isSubscribed(it.presenceChannel) }

    /** Every request whose path matches the regex gets this HTTP status until [clearFailures]. */
    fun failPath(pathRegex: String, status: Int) {
        failures[pathRegex] = status
    }

    fun clearFailures() = failures.clear()

    // ---- what an agent does -------------------------------------------------------------------

    /** An agent (the first of the data file) replies to a conversation; files are name to content. Returns the thread id. */
    @Synchronized
    fun agentReply(conversationId: String, text: String, vararg files: Pair<String, ByteArray>): Long {
        val conversation = conversations.firstOrNull { it.id.toString() == conversationId }
            ?: throw IllegalArgumentException("no conversation $conversationId")
        val attachments = files.map { StubFile(ids.incrementAndGet().toString(), it.first, mimeOf(it.first), it.second) }
        return StubThread(ids.incrementAndGet(), data.agents.first(), text, attachments).also { conversation.threads += it }.id
    }

    /** The first available agent joins the chat. */
    @Synchronized
    fun agentJoin(chatId: String) {
        val chat = chat(chatId)
        val agent = data.agents.first { it.available }
        chat.agent = agent
        publish(chat, RealtimeEvents.AGENT_JOINED, agentUserJson(agent))
    }

    @Synchronized
    fun agentTyping(chatId: String, typing: Boolean = true) {
        val chat = chat(chatId)
        val event = if (typing) RealtimeEvents.USER_TYPING else RealtimeEvents.USER_STOPPED_TYPING
        publish(chat, event, mapOf("user" to agentUserJson(joinedAgent(chat)), "isNote" to false))
    }

    /** The joined agent sends a message; returns the event id (the library fetches it by that id). */
    fun agentMessage(chatId: String, text: String): String = addAgentEvent(chatId, text, emptyList())

    /** The joined agent sends a file; returns the event id. */
    fun agentAttachment(chatId: String, fileName: String, content: ByteArray): String =
        addAgentEvent(chatId, "", listOf(StubFile(UUID.randomUUID().toString(), fileName, mimeOf(fileName), content)))

    /** The joined agent edits its message; the library fetches it again by its id. */
    @Synchronized
    fun agentEditMessage(chatId: String, eventId: String, text: String) {
        val chat = chat(chatId)
        chat.events.first { it.id == eventId && it.agent == joinedAgent(chat) }.body = text
        publish(chat, RealtimeEvents.MESSAGE_UPDATED, wrapped(chat, "eventId" to eventId))
    }

    @Synchronized
    fun agentLeave(chatId: String) {
        val chat = chat(chatId)
        chat.agent = null
        publish(chat, RealtimeEvents.EVENT_ADDED, wrapped(chat, "action" to RealtimeEvents.ACTION_AGENT_DISCONNECTED))
    }

    @Synchronized
    fun markCustomerInactive(chatId: String) {
        val chat = chat(chatId)
        publish(chat, RealtimeEvents.CUSTOMER_INACTIVE, wrapped(chat))
    }

    /** The agent ends the chat. */
    @Synchronized
    fun endChat(chatId: String) {
        val chat = chat(chatId)
        chat.endedAt = now()
        publish(chat, RealtimeEvents.CHAT_ENDED, wrapped(chat))
    }

    @Synchronized
    private fun addAgentEvent(chatId: String, text: String, files: List<StubFile>): String {
        val chat = chat(chatId)
        val event = StubChatEvent(UUID.randomUUID().toString(), text, null, joinedAgent(chat), files)
        chat.events += event
        publish(chat, RealtimeEvents.MESSAGE_ADDED, wrapped(chat, "eventId" to event.id))
        return event.id
    }

    private fun chat(chatId: String) = chats.firstOrNull { it.id == chatId } ?: throw IllegalArgumentException("no chat $chatId")

    private fun joinedAgent(chat: StubChat) = chat.agent ?: throw IllegalStateException("no agent has joined chat ${chat.id}")

    private fun publish(chat: StubChat, event: String, payload: Map<String, Any?>) =
        realtime.publish(chat.privateChannel, chat.presenceChannel, event, payload)

    private fun wrapped(chat: StubChat, vararg more: Pair<String, Any?>) = mapOf("data" to mapOf("chatId" to chat.id, *more))

    @Synchronized
    private fun onClientEvent(channel: String, event: String, payload: String) {
        chats.firstOrNull { it.privateChannel == channel || it.presenceChannel == channel }?.clientEvents?.add(event to payload)
    }

    // ---- routing ----------------------------------------------------------------------------

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl.encodedPath()
        failures.entries.firstOrNull { Regex(it.key).matches(path) }?.let { return failure(it.value, "failure set by the test") }
        val s = request.requestUrl.pathSegments()
        if (s.size == 2 && s[0] == "app") return realtime.upgrade(s[1])
        return try {
            synchronized(this) { route(request.method, s, request) }
        } catch (e: RuntimeException) {
            e.printStackTrace()
            failure(400, "bad request: $e")
        }
    }

    private fun route(method: String, s: List<String>, request: RecordedRequest): MockResponse = when {
        s.size >= 3 && s[0] == "v1" && s[1] == "chats" -> chatRoute(method, s[2], s.drop(3), request)
        s == listOf("v1", "pusher", "auth") && method == "POST" -> pusherAuth(request)
        s == listOf("v2", "beacon", data.beaconId, "agents") && method == "GET" ->
            ok(mapOf("agents" to data.agents.filter { it.available }.map(::agentJson)))
        s.size >= 2 && s[0] == "v1" && s[1] == data.beaconId -> beaconRoute(method, s.drop(2), request)
        else -> notFound()
    }

    private fun beaconRoute(method: String, r: List<String>, request: RecordedRequest): MockResponse = when {
        method != "GET" -> customerRoute(method, r, request)
        r.isEmpty() -> ok(data.config + ("id" to data.beaconId))
        r == listOf("agents") -> ok(mapOf("items" to data.agents.map(::agentJson)))
        r == listOf("fields", "contact-form") -> ok(mapOf("items" to data.customFields))
        r == listOf("docs", "suggestions") -> ok(mapOf("items" to data.suggestions.map(::suggestionJson)))
        r == listOf("docs", "search") -> ok(search(request))
        r.size == 2 && r[0] == "docs" -> data.article(r[1])?.let { ok(articleJson(it)) } ?: notFound()
        else -> customerRoute(method, r, request)
    }

    /** Routes that act for the customer named by the "Beacon Email=...,DeviceId=..." header. */
    private fun customerRoute(method: String, r: List<String>, request: RecordedRequest): MockResponse {
        val who = identity(request) ?: return failure(401, "missing Beacon authorization")
        val known = customers.firstOrNull { it.key == who.first }
        val mine = conversations.filter { it.customer == known }.sortedByDescending { it.threads.last().id }
        return when {
            r == listOf("chat", "token") && method == "GET" -> {
                val customer = customer(who)
                request.requestUrl.queryParameter("name")?.takeIf { it.isNotBlank() }?.let { customer.name = it }
                val token = UUID.randomUUID().toString()
                chatTokens[token] = customer
                ok(mapOf("token" to token))
            }
            r == listOf("customers") && method == "PUT" -> {
                val customer = customer(who)
                val body = body(request)
                (body["name"] as? String)?.takeIf { it.isNotBlank() }?.let { customer.name = it }
                customer.profile = body
                ok(mapOf("status" to if (known == null) "CREATED" else "UPDATED"))
            }
            r == listOf("conversations") && method == "GET" -> ok(page(mine, request, "conversations").let { (items, paging) ->
                mapOf("items" to items.map(::previewJson), "paging" to paging)
            })
            r == listOf("conversations") && method == "POST" -> {
                val customer = customer(who)
                val body = body(request)
                (body["name"] as? String)?.takeIf { it.isNotBlank() }?.let { customer.name = it }
                val conversation = StubConversation(ids.incrementAndGet(), customer, body)
                val files = uploaded(customer, body["attachments"])
                conversation.threads += StubThread(ids.incrementAndGet(), null, body["message"] as? String ?: "", files)
                conversations += conversation
                MockResponse().setResponseCode(201).setHeader("Resource-ID", conversation.id)
            }
            r == listOf("conversations", "count") && method == "GET" -> ok(mapOf("count" to mine.size))
            r.size >= 2 && r[0] == "conversations" ->
                mine.firstOrNull { it.id.toString() == r[1] }
                    ?.let { conversationRoute(method, it, r.drop(2), request) } ?: notFound()
            r == listOf("attachments") && method == "POST" -> {
                val file = filePart(request) ?: return failure(400, "no file part")
                uploads[file.id] = customer(who) to file
                MockResponse().setResponseCode(201).setHeader("Resource-ID", file.id)
            }
            r.size == 4 && r[0] == "mobile-apps" && r[2] == "push-tokens" && method == "PUT" -> {
                pushTokens.removeAll { it.appId == r[1] && it.deviceId == r[3] }
                pushTokens += StubPushToken(customer(who), r[1], r[3], body(request))
                ok(emptyMap<String, Any>())
            }
            else -> notFound()
        }
    }

    private fun conversationRoute(
        method: String,
        conversation: StubConversation,
        r: List<String>,
        request: RecordedRequest
    ): MockResponse = when {
        r.isEmpty() && method == "GET" -> ok(mapOf(
            "id" to conversation.id,
            "subject" to conversation.subject,
            "participants" to participants(conversation),
            "threads" to threadsJson(conversation, request)
        ))
        r == listOf("threads") && method == "GET" -> ok(threadsJson(conversation, request))
        r == listOf("reply") && method == "POST" -> {
            val body = body(request)
            val files = uploaded(conversation.customer, body["attachmentIds"])
            val thread = StubThread(ids.incrementAndGet(), null, body["message"] as? String ?: "", files)
            conversation.threads += thread
            MockResponse().setResponseCode(201).setHeader("Resource-ID", thread.id)
        }
        r.size == 2 && r[0] == "attachments" && method == "GET" ->
            conversation.threads.flatMap { it.attachments }.firstOrNull { it.id == r[1] }?.let(::fileResponse) ?: notFound()
        r == listOf("mobile-subscriber") && method == "PUT" -> {
            conversation.pushSubscriptions += body(request)
            ok(emptyMap<String, Any>())
        }
        else -> notFound()
    }

    /** Chat API: bearer token from GET .../chat/token; a chat is seen only with a token of its customer. */
    private fun chatRoute(method: String, chatId: String, r: List<String>, request: RecordedRequest): MockResponse {
        // the file URLs handed out in chat events are fetched without a header
        if (method == "GET" && r.size == 2 && r[0] == "attachments") {
            val chat = chats.firstOrNull { it.id == chatId }
            return chat?.events?.flatMap { it.attachments }?.firstOrNull { it.id == r[1] }?.let(::fileResponse) ?: notFound()
        }
        val customer = bearer(request) ?: return failure(401, "invalid chat token")
        val chat = chats.firstOrNull { it.id == chatId }
        if (chat == null && r.isEmpty() && method == "PUT") {
            return ok(envelopeJson(StubChat(chatId, customer, body(request)).also { chats += it }))
        }
        if (chat == null || chat.customer != customer) return notFound()
        return when {
            r.isEmpty() -> ok(envelopeJson(chat))
            r == listOf("leave") && method == "PUT" -> {
                if (chat.endedAt == null) chat.endedAt = now()
                ok(envelopeJson(chat))
            }
            r == listOf("beacon-closed") && method == "PUT" -> {
                chat.beaconClosedCount++
                ok(customerJson(customer))
            }
            r == listOf("events") && method == "GET" -> ok(page(chat.events, request, "chatEvents").let { (items, paging) ->
                mapOf("results" to items.map { eventJson(chat, it) }, "pagination" to paging)
            })
            r == listOf("events", "count") && method == "GET" -> ok(mapOf("results" to mapOf(chat.id to chat.events.size)))
            r.size == 2 && r[0] == "events" && method == "GET" ->
                chat.events.firstOrNull { it.id == r[1] }?.let { ok(eventJson(chat, it)) } ?: notFound()
            r.size == 2 && r[0] == "messages" && method == "PUT" -> {
                val text = body(request)["body"] as? String ?: ""
                val old = chat.events.firstOrNull { it.id == r[1] }
                val event = StubChatEvent(r[1], text, customer, null, old?.attachments ?: emptyList())
                if (old == null) chat.events += event else chat.events[chat.events.indexOf(old)] = event
                ok(envelopeJson(chat))
            }
            r == listOf("attachments") && method == "POST" -> {
                val file = filePart(request) ?: return failure(400, "no file part")
                val event = StubChatEvent(UUID.randomUUID().toString(), "", customer, null, listOf(file))
                chat.events += event
                ok(eventJson(chat, event))
            }
            else -> notFound()
        }
    }

    /** Signs a channel of the token's chat for the socket; other channels get status 403 in the map. */
    private fun pusherAuth(request: RecordedRequest): MockResponse {
        val customer = bearer(request) ?: return failure(401, "invalid chat token")
        val body = body(request)
        val channel = body["channelName"] as? String ?: return failure(400, "no channelName")
        val socketId = body["socketId"] as? String ?: return failure(400, "no socketId")
        val chat = chats.firstOrNull { it.customer == customer && (it.privateChannel == channel || it.presenceChannel == channel) }
        val channelData = if (channel.startsWith("presence-")) {
            json.toJson(mapOf("user_id" to customer.id.toString(), "user_info" to mapOf("name" to customer.name, "type" to "customer")))
        } else null
        val auth = chat?.let { realtime.sign(socketId, channel, channelData) }
        val entry = if (auth == null) {
            mapOf("status" to 403)
        } else {
            mapOf("status" to 200, "data" to mapOf("auth" to auth, "channel_data" to channelData))
        }
        return ok(mapOf(channel to entry))
    }

    // ---- answers ------------------------------------------------------------------------------

    /** Articles whose name, preview or text hold every word of the query, a page at a time. */
    private fun search(request: RecordedRequest): Map<String, Any?> {
        val query = request.requestUrl.queryParameter("query").orEmpty().lowercase()
        val words = query.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val hits = data.articles.filter { article ->
            val text = listOf(article["name"], article["preview"], article["text"]).joinToString(" ")
            words.isNotEmpty() && words.all { it in text.replace(Regex("<[^>]*>"), " ").lowercase() }
        }
        return page(hits, request, "search").let { (items, paging) ->
            mapOf("items" to items.map(::docPreviewJson), "paging" to paging)
        }
    }

    private fun <T> page(all: List<T>, request: RecordedRequest, kind: String): Pair<List<T>, Map<String, Any?>> {
        val size = data.pageSize(kind)
        val page = (request.requestUrl.queryParameter("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val pages = (all.size + size - 1) / size
        val paging = mapOf("page" to page, "pages" to pages, "pageSize" to size, "count" to all.size)
        return all.drop((page - 1) * size).take(size) to paging
    }

    private fun docPreviewJson(article: Map<*, *>) =
        mapOf("id" to article["id"], "name" to article["name"], "preview" to article["preview"], "url" to article["url"])

    private fun articleJson(article: Map<*, *>): Map<String, Any?> {
        val linked = (article["linked"] as List<*>).mapNotNull { data.article(it as String) }
        return mapOf(
            "id" to article["id"],
            "name" to article["name"],
            "text" to article["text"],
            "url" to article["url"],
            "related" to (article["related"] as List<*>).mapNotNull { data.article(it as String) }.map(::docPreviewJson),
            "linkedArticleIds" to linked.associate { it["url"] to it["id"] }
        )
    }

    private fun suggestionJson(item: Map<*, *>) = if (item["type"] == "article") {
        mapOf("type" to "article", "suggestion" to docPreviewJson(data.article(item["id"] as String)!!))
    } else {
        mapOf("type" to "link", "suggestion" to mapOf("url" to item["url"], "text" to item["text"]))
    }

    /** Newest thread first; the threads served count as seen by the customer from then on. */
    private fun threadsJson(conversation: StubConversation, request: RecordedRequest): Map<String, Any?> {
        val (items, paging) = page(conversation.threads.reversed(), request, "threads")
        val threads = items.map { thread -> threadJson(conversation, thread).also { thread.viewed = true } }
        return mapOf("items" to threads, "paging" to paging)
    }

    private fun threadJson(conversation: StubConversation, thread: StubThread) = mapOf(
        "id" to thread.id,
        "createdAt" to thread.createdAt,
        "body" to thread.body,
        "type" to "message",
        "customerViewed" to thread.viewed,
        "preview" to preview(thread.body),
        "createdBy" to createdBy(conversation, thread),
        "attachments" to thread.attachments.map {
            mapOf("id" to it.id.toLong(), "createdAt" to it.createdAt, "mimeType" to it.mimeType, "filename" to it.name)
        }
    )

    private fun previewJson(conversation: StubConversation): Map<String, Any?> {
        val threads = conversation.threads
        return mapOf(
            "id" to conversation.id,
            "threadCount" to threads.size,
            "subject" to conversation.subject,
            "firstThread" to threadPreviewJson(conversation, threads.first()),
            "lastThread" to threads.takeIf { it.size > 1 }?.let { threadPreviewJson(conversation, it.last()) },
            "participants" to participants(conversation)
        )
    }

    private fun threadPreviewJson(conversation: StubConversation, thread: StubThread) =
        mapOf("preview" to preview(thread.body), "createdAt" to thread.createdAt, "createdBy" to createdBy(conversation, thread))

    /** "self" is the customer asking, "user" an agent. */
    private fun createdBy(conversation: StubConversation, thread: StubThread) = thread.agent?.let {
        mapOf("type" to "user", "name" to it.name, "initials" to it.initials, "image" to it.image)
    } ?: conversation.customer.name.let { mapOf("type" to "self", "name" to it, "initials" to initials(it), "image" to "") }

    private fun participants(conversation: StubConversation) = conversation.threads.mapNotNull { it.agent }.distinct()
        .map { mapOf("name" to it.name, "initials" to it.initials, "image" to it.image) }

    /** An agent as the agent lists show it. */
    private fun agentJson(agent: StubAgent) = mapOf("name" to agent.name, "initials" to agent.initials, "image" to agent.image)

    /** An agent as a chat user (chat envelope, event author, realtime payloads). */
    private fun agentUserJson(agent: StubAgent) = mapOf(
        "id" to agent.id, "type" to AUTHOR_AGENT, "displayName" to agent.name, "initials" to agent.initials, "photo" to agent.image
    )

    private fun customerJson(customer: StubCustomer) = mapOf(
        "id" to customer.id, "type" to AUTHOR_CUSTOMER, "displayName" to customer.name,
        "initials" to initials(customer.name), "photo" to customer.profile?.get("avatar")
    )

    private fun envelopeJson(chat: StubChat) = mapOf(
        "id" to chat.id,
        "customer" to customerJson(chat.customer),
        "attachmentCount" to chat.events.sumOf { it.attachments.size },
        "messagesCount" to chat.events.size,
        "createdAt" to chat.createdAt,
        "updatedAt" to (chat.events.lastOrNull()?.createdAt ?: chat.createdAt),
        "endedAt" to chat.endedAt,
        "pusherPresence" to chat.presenceChannel,
        "pusherPrivate" to chat.privateChannel,
        "lastEventId" to chat.events.size.toLong().takeIf { it > 0 }
    )

    private fun eventJson(chat: StubChat, event: StubChatEvent) = mapOf(
        "id" to event.id,
        "type" to "message",
        "body" to event.body,
        "createdAt" to event.createdAt,
        "author" to (event.agent?.let(::agentUserJson) ?: customerJson(event.customer!!)),
        "attachments" to event.attachments.map {
            val url = "${baseUrl}v1/chats/${chat.id}/attachments/${it.id}"
            val thumbnail = if (it.mimeType.startsWith("image/")) mapOf("url" to url) else null
            mapOf("id" to it.id, "name" to it.name, "url" to url,
                "size" to it.bytes.size.toLong(), "type" to it.mimeType, "thumbnailUrl" to thumbnail)
        },
        "unfurledMedia" to emptyList<Any>()
    )

    // ---- request helpers ----------------------------------------------------------------------

    /** Customer key (email, or device id while there is none), email and device id from the Beacon header. */
    private fun identity(request: RecordedRequest): Triple<String, String, String>? {
        val header = request.getHeader("Authorization")?.takeIf { it.startsWith("Beacon ") } ?: return null
        val parts = header.removePrefix("Beacon ").split(",").map { it.split("=", limit = 2) }
            .filter { it.size == 2 }.associate { it[0].trim() to it[1].trim() }
        val email = parts["Email"].orEmpty()
        val deviceId = parts["DeviceId"].orEmpty()
        val key = if (email.isNotEmpty()) email else if (deviceId.isNotEmpty()) "device:$deviceId" else return null
        return Triple(key, email, deviceId)
    }

    private fun customer(who: Triple<String, String, String>): StubCustomer {
        val customer = customers.firstOrNull { it.key == who.first }
            ?: StubCustomer(ids.incrementAndGet(), who.first).also { customers += it }
        customer.email = who.second
        if (who.third.isNotEmpty()) customer.deviceId = who.third
        return customer
    }

    private fun bearer(request: RecordedRequest) =
        request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.let { chatTokens[it.removePrefix("Bearer ")] }

    /** The customer's uploads named by the ids; each is used once. */
    private fun uploaded(customer: StubCustomer, ids: Any?) = (ids as? List<*>).orEmpty()
        .mapNotNull { id -> uploads[id.toString()]?.takeIf { it.first == customer }?.also { uploads.remove(id.toString()) } }
        .map { it.second }

    @Suppress("UNCHECKED_CAST")
    private fun body(request: RecordedRequest): Map<String, Any?> =
        (json.fromJson(request.body.readUtf8()).normalized() as? Map<String, Any?>).orEmpty()

    /** The first part of a multipart body that carries a file name. */
    private fun filePart(request: RecordedRequest): StubFile? {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: return null
        val body = String(request.body.readByteArray(), Charsets.ISO_8859_1)
        for (part in body.split("--$boundary").drop(1)) {
            val headersEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val headers = part.substring(0, headersEnd)
            val rawName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val name = String(rawName.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            val mime = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(headers)?.groupValues?.get(1)?.trim() ?: mimeOf(name)
            val content = part.substring(headersEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            return StubFile(ids.incrementAndGet().toString(), name, mime, content)
        }
        return null
    }

    private fun ok(body: Any) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toJson(body))

    private fun failure(status: Int, message: String) = ok(mapOf("status" to status, "message" to message)).setResponseCode(status)

    private fun notFound() = failure(404, "not found")

    private fun fileResponse(file: StubFile) = MockResponse().setHeader("Content-Type", file.mimeType).setBody(Buffer().write(file.bytes))

    private fun mimeOf(name: String) = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

    private fun preview(body: String) = body.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(100)

    private fun initials(name: String) = name.split(" ").filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }

    companion object {
        const val SERVER_URL_PROPERTY = "beacon.server.url"
        /** The data file, relative to the working directory. */
        const val DATA_FILE = "stubs/data/beacon-stub.json"
        /** Author types of chat users. */
        const val AUTHOR_CUSTOMER = "customer"
        const val AUTHOR_AGENT = "agent"

        /** Points the library at the server (url from [start]); null clears the setting. */
        @JvmStatic
        fun setServerUrl(url: String?) {
            if (url == null) System.clearProperty(SERVER_URL_PROPERTY) else System.setProperty(SERVER_URL_PROPERTY, url)
        }

        /** Standalone: StubServer [port]; prints the base URL and serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = StubServer()
            println(stub.start(args.getOrNull(0)?.toInt() ?: 0))
            Thread.currentThread().join()
        }
    }
}
