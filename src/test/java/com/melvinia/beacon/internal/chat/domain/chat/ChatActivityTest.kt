/*
 * Drives the chat screen end to end while the stub server acts as the agent. It covers starting a
 * chat with and without a known email, failed and resent messages and uploads, files going both
 * ways, and the agent joining, typing, leaving and ending the chat. It also covers the idle
 * notice, events missed while away, and edits. Each test builds Beacon after clearing the stub's
 * failure rules and opens the chat through BeaconActivity as a host does. It then waits on the
 * texts the chat shows or on what the server recorded. Failures come from failPath patterns until
 * clearFailures. The helpers keep the controller in screen, so a test can destroy the chat and
 * open it again.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.chat.repository.ChatEventRepository
import app.di.KoinConfig
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.chat.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testsupport.startNextController
import testsupport.startNextScreen
import testsupport.texts
import testsupport.visibleTexts
import testsupport.waitUntil
import testsupport.StubServerRule

/** A tall screen, so the whole chat stays in view. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class ChatActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by openChat; a test destroys it before opening the chat again, so the next open makes a
     * new activity.
     */
    private var screen: ActivityController<Activity>? = null
    private lateinit var chat: Activity

    @Before
    fun setUp() {
        // The server is shared by the whole class, so clearing first keeps a failure rule left by
        // an earlier test from failing this test's build.
        server.clearFailures()
        Beacon.Builder().withBeaconId(server.beaconId).build()
    }

    @Test
    fun withoutAChatItOffersTheAgentsAndTheGreetingAfterARetry() {
        // With the agents request failing, the first load shows the retry button instead of the
        // chat.
        server.failPath(".*/agents", 500)
        openChat()
        waitUntil { chat.findViewById<View>(R.id.chatRetryButton).isShown }
        server.clearFailures()
        chat.findViewById<View>(R.id.chatRetryButton).performClick()
        waitUntil { GREETING in chat.texts }
        // After the retry the heading and both stub agents' labels show.
        assertTrue(chat.texts.toString(), chat.texts.containsAll(listOf("Chat with our team", "CS", "JF")))
    }

    @Test
    fun theFirstMessageAsksForTheEmailThenStartsTheChatWithIt() {
        // The count taken first lets the test find the chat this test starts as the one added
        // after it.
        val before = server.chats().size
        openChat()
        waitUntil { GREETING in chat.texts }
        chat.send("Hello there")
        // For a customer with no email, the first message brings the email prompt instead of
        // starting the chat.
        waitUntil { EMAIL_PROMPT in chat.texts }
        chat.send("me@example.com")
        // Waits for the chat's first event as well as the chat itself, not just for the chat to
        // exist.
        waitUntil { THANKS in chat.texts && server.chats().size > before && server.chats().last().events.isNotEmpty() }

        assertEquals("me@example.com", Beacon.email())
        val started = server.chats().last()
        assertEquals("me@example.com", started.customer.email)
        // Only the first message is sent as a chat event; the email reply is not.
        assertEquals(listOf("Hello there"), started.events.map { it.body })
        // Each text's index must rise in this order; a missing text gives -1 and breaks the order.
        val order = listOf(GREETING, "Hello there", EMAIL_PROMPT, "me@example.com", THANKS).map { chat.texts.indexOf(it) }
        assertEquals(chat.texts.toString(), order.sorted(), order)
    }

    @Test
    fun anIdentifiedCustomerStartsTheChatWithPushAndTimeline() {
        // The token is set before the chat starts, so the push registration made for the chat
        // carries it.
        Beacon.setFirebaseCloudMessagingToken("token-7")
        startChat("lee@example.com")
        waitUntil { THANKS in chat.texts }

        val started = server.chats().last()
        assertEquals(listOf("Hi"), started.events.map { it.body })
        assertTrue(server.customers().first { it.email == "lee@example.com" }.profile != null)
        val push = server.pushTokens().last()
        assertEquals(listOf("lee@example.com", "token-7"), listOf(push.customer.email, push.body["token"]))
        // The chat start uses the same device id as its formId that the push registration sent.
        assertEquals(push.deviceId, started.start["formId"])
        assertEquals("chat-started", ((started.start["timelineEvents"] as List<*>).single() as Map<*, *>)["type"])
        // A customer already identified is never asked for an email.
        assertFalse(chat.texts.toString(), EMAIL_PROMPT in chat.texts)
    }

    @Test
    fun aFailedMessageShowsItAndATapSendsItAgain() {
        startChat()
        // From here on the chat already exists, so only posting a message fails.
        server.failPath(".*/messages/.*", 500)
        chat.send("Are you there?")
        waitUntil { NOT_SENT in chat.texts }
        assertTrue("Are you there?" in chat.texts)

        server.clearFailures()
        // Tapping the failed message's row sends it again.
        chat.row("Are you there?").performClick()
        waitUntil { NOT_SENT !in chat.texts }
        waitUntil { server.chats().last().events.any { it.body == "Are you there?" } }
    }

    @Test
    fun attachmentsUploadRetryOpenAndStopAtTheLimit() {
        val id = startChat()
        // The attach button only shows once an agent has joined.
        server.agentJoin(id)
        waitUntil { chat.findViewById<View>(R.id.chatAttachButton).isShown }
        server.failPath(".*/attachments", 500)
        chat.pick(file("receipt.pdf", "%PDF-1"))
        waitUntil { "Upload failed" in chat.texts }
        assertTrue("receipt.pdf" in chat.texts)

        server.clearFailures()
        // Tapping the failed file's row uploads it again.
        chat.row("receipt.pdf").performClick()
        waitUntil { server.chats().last().events.any { it.attachments.isNotEmpty() } }
        waitUntil { "Upload failed" !in chat.texts }
        // The server got the picked file's exact bytes.
        assertEquals("%PDF-1", String(server.chats().last().events.last().attachments.single().bytes))

        server.agentAttachment(id, "manual.pdf", "manual".toByteArray())
        waitUntil { "manual.pdf" in chat.texts }
        val downloaded = chat.open("manual.pdf")
        // A file from the agent is downloaded and handed to the viewer through the app's provider
        // authority, under the downloads path.
        assertEquals(listOf("${app.packageName}.hs.beacon.attachmentsProvider", "hs_beacon_downloads"),
            listOf(downloaded.authority, downloaded.pathSegments[0]))
        // The downloaded copy sits in cache/beacon under the URI's last segment.
        assertEquals("manual", File(app.cacheDir, "beacon/${downloaded.lastPathSegment}").readText())
        // The customer's own upload opens from the attachments path instead of the downloads path.
        assertEquals("hs_beacon_attachments", chat.open("receipt.pdf").pathSegments[0])

        // With receipt.pdf and manual.pdf that makes 20 files in the chat; the pick that follows
        // is refused.
        repeat(18) { server.agentAttachment(id, "more$it.pdf", "x".toByteArray()) }
        waitUntil { "more17.pdf" in chat.texts }
        chat.pick(file("one-too-many.pdf", "%PDF-2"))
        waitUntil { "No more attachments can be added to this message." in chat.texts }
        // Only receipt.pdf ever reached the server from the customer.
        assertEquals(1, server.chats().last().events.count { it.customer != null && it.attachments.isNotEmpty() })

        // an event stored, then its attachment added, as saveEvent writes them: the file shows
        val koin = KoinConfig.starter.getApplication()!!.koin
        // Runs on the IO dispatcher and blocks until the event is stored.
        runBlocking(Dispatchers.IO) { koin.get<ChatEventRepository>().saveEvent(ChatEventApi("late", ChatEventType.message, "Here it is"), ChatEventStatus.sent) }
        waitUntil { "Here it is" in chat.texts }
        // The attachment names the event id "late" and a file on the stub.
        val attachment = ChatAttachment("late-1", "late.pdf", "${stub.url}late.pdf", 3, "application/pdf")
        // Inserted only after the event already shows, so the list must pick up a file added to an
        // event it has drawn.
        runBlocking(Dispatchers.IO) { koin.get<AttachmentDao>().insert(koin.get<Mapper>().mapToDb("late", attachment)) }
        waitUntil { "late.pdf" in chat.texts }
    }

    @Test
    fun theAgentJoinsTypesWritesLeavesAndEndsTheChat() {
        val id = startChat()
        server.agentJoin(id)
        waitUntil { "Connected to Casey Stone" in chat.texts }
        assertTrue(chat.texts.toString(), "Casey Stone" in chat.texts)
        val started = server.chats().last()
        // The last client event is "client-user", carrying the customer id and isHatchUiAvailable
        // true while the screen is open.
        waitUntil { started.clientEvents.isNotEmpty() }
        val sync = started.clientEvents.last()
        assertEquals("client-user", sync.first)
        assertTrue(sync.second, "\"id\":${started.customer.id}" in sync.second && "\"isHatchUiAvailable\":true" in sync.second)

        server.agentTyping(id)
        waitUntil { TYPING in chat.texts }
        server.agentTyping(id)
        // The idle notice shows while the typing bubble stays up.
        server.markCustomerInactive(id)
        waitUntil { IDLE in chat.texts }
        assertTrue(TYPING in chat.texts)
        server.agentMessage(id, "How can I help?")
        // the agent's message takes the typing bubble's place, as the agent's
        waitUntil { "How can I help?" in chat.texts }
        assertFalse(chat.texts.toString(), TYPING in chat.texts)
        // The agent's row shows the agent's label and the text, and nothing else.
        assertEquals(listOf("CS", "How can I help?"), visibleTexts(chat.row("How can I help?")))
        // Typing is turned off so the customer's send is not mixed with a typing bubble.
        server.agentTyping(id, typing = false)
        chat.send("Thanks")
        waitUntil { "Thanks" in chat.texts && server.chats().last().events.any { it.body == "Thanks" } }
        // The customer's own message row has no author avatar view at all.
        assertNull(chat.row("Thanks").findViewById<View>(R.id.chatItemAuthorAvatar))
        // an event that comes without an author shows as well
        val events = KoinConfig.starter.getApplication()!!.koin.get<ChatEventRepository>()
        // Event id "no-author" is stored with no author and marked received.
        runBlocking(Dispatchers.IO) { events.saveEvent(ChatEventApi("no-author", ChatEventType.message, "Chat transferred"), ChatEventStatus.received) }
        waitUntil { "Chat transferred" in chat.texts }

        server.agentLeave(id)
        waitUntil { chat.texts.any { it.startsWith("Casey Stone has disconnected") } }
        server.endChat(id)
        waitUntil { "All done!" in chat.texts }
        // Once the chat has ended the input is hidden.
        assertFalse(chat.findViewById<View>(R.id.chatInput).isShown)
    }

    @Test
    fun missedEventsComeBackWhenReopenedAndOnRefresh() {
        val id = startChat()
        server.agentJoin(id)
        waitUntil { "Connected to Casey Stone" in chat.texts }
        missAgentMessage(id, "While you were away")
        // Minimising finishes the screen and tells the server the chat UI is no longer open
        // (isHatchUiAvailable false).
        shadowOf(chat).clickMenuItem(R.id.chatMenuMinimize)
        waitUntil { chat.isFinishing && "\"isHatchUiAvailable\":false" in server.chats().last().clientEvents.last().second }
        // Minimising neither ends the chat nor stops the server listening.
        assertTrue(server.chats().last().endedAt == null && server.isListening(id))
        screen!!.pause().stop().destroy()

        openChat()
        // Opening again brings back the event missed while the fetch failed.
        waitUntil { "While you were away" in chat.texts }
        assertTrue(chat.texts.toString(), "Casey Stone" in chat.texts)
        missAgentMessage(id, "Missed again")
        // the listener a swipe down calls
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(chat.findViewById(R.id.chatRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { "Missed again" in chat.texts }
        // Refreshing keeps what was already shown as well as adding the missed event.
        assertTrue(chat.texts.toString(), chat.texts.containsAll(listOf("Hi", THANKS, "While you were away")))
        // Live events still arrive after the refresh.
        server.agentMessage(id, "Live again")
        waitUntil { "Live again" in chat.texts }
    }

    @Test
    fun closeAsksThenEndsTheChatAndBackClearsIt() {
        val id = startChat()
        server.agentJoin(id)
        waitUntil { "Connected to Casey Stone" in chat.texts }
        endChat()
        waitUntil { "All done!" in chat.texts }
        // Ending from the menu records endedAt on the server, and the server stops listening.
        assertTrue(server.chats().last().endedAt != null)
        waitUntil { !server.isListening(id) }

        // Back after the chat ended clears it: the next open starts with the greeting and without
        // the old "Hi".
        chat.onBackPressed()
        waitUntil { chat.isFinishing }
        screen!!.pause().stop().destroy()
        openChat()
        waitUntil { GREETING in chat.texts }
        assertFalse(chat.texts.toString(), "Hi" in chat.texts)
    }

    @Test
    fun anUnansweredChatEndedEarlierOpensFinished() {
        startChat()
        endChat()
        // An unanswered chat that is ended shows "Sorry about that".
        waitUntil { "Sorry about that" in chat.texts }
        screen!!.pause().stop().destroy()

        openChat()
        waitUntil { "Sorry about that" in chat.texts }
        // Reopened, it is still finished, with the input hidden.
        assertFalse(chat.findViewById<View>(R.id.chatInput).isShown)
    }

    @Test
    fun agentFilesOfAnyNameOpenWithTheirTypesAndAFailedDownloadOpensOnALaterTap() {
        val id = startChat()
        server.agentJoin(id)
        // images show in the chat itself; other files download to open
        val files = mapOf("w9.pdf" to "application/pdf", "a.b.pdf" to "application/pdf", "id.txt" to "text/plain")
        // Each file's content is its own name, which lets the downloads be checked below.
        files.keys.forEach { server.agentAttachment(id, it, it.toByteArray()) }
        waitUntil { "id.txt" in chat.texts }
        // Downloads fail, so the first tap below shows an error.
        server.failPath(".*/attachments/.*", 500)
        chat.row("w9.pdf").findViewById<View>(R.id.attachmentName).performClick()
        waitUntil { chat.texts.any { it.startsWith("Something went wrong") } }
        server.clearFailures()
        // a later message shows the list as stored after the failure
        server.agentMessage(id, "Try again")
        waitUntil { "Try again" in chat.texts }
        SystemClock.sleep(1000) // past the tap throttle
        // Each file opens with its type, and its downloaded copy holds its name.
        files.forEach { (name, type) ->
            val viewer = chat.viewer(name)
            assertEquals(type, viewer.type)
            assertEquals(name, File(app.cacheDir, "beacon/${viewer.data!!.lastPathSegment}").readText())
        }
    }

    @Test
    fun anEditedAgentMessageChangesOnScreen() {
        val id = startChat()
        server.agentJoin(id)
        // agentMessage returns the message id that the edit needs.
        val message = server.agentMessage(id, "See you at 5")
        waitUntil { "See you at 5" in chat.texts }
        server.agentEditMessage(id, message, "See you at 6")
        waitUntil { "See you at 6" in chat.texts }
        // The edit replaces the old text instead of adding a row.
        assertFalse(chat.texts.toString(), "See you at 5" in chat.texts)
    }

    @Test
    fun afterAFailedStartTheNextMessageSendsAndStartsTheChat() {
        val before = server.chats().size
        openChat()
        waitUntil { GREETING in chat.texts }
        chat.send("Hello")
        waitUntil { EMAIL_PROMPT in chat.texts }
        // Starting the chat fails, so the email reply gets an error.
        server.failPath("/v1/chats/.*", 500)
        chat.send("kim@example.com")
        waitUntil { chat.texts.any { it.startsWith("Something went wrong") } }
        server.clearFailures()
        chat.send("Still there?")
        waitUntil { THANKS in chat.texts && server.chats().size > before }
        // The chat that finally starts carries the first message and the new one, but not the
        // email reply.
        assertEquals(listOf("Hello", "Still there?"), server.chats().last().events.map { it.body })
    }

    /** Opens the chat as the host does: the navigate screen loads the config first. */
    private fun openChat() {
        BeaconActivity.open(app, BeaconScreens.CHAT, emptyList())
        startNextScreen()
        screen = startNextController()
        // chat is replaced on each open, so it always points at the newest chat screen.
        chat = screen!!.get()
    }

    /** An identified customer opens the chat and starts it with "Hi"; returns the chat id once it listens. */
    private fun startChat(email: String = EMAIL): String {
        val before = server.chats().size
        // Identified first, so "Hi" starts the chat with no email prompt.
        Beacon.identify(email)
        openChat()
        waitUntil { GREETING in chat.texts }
        chat.send("Hi")
        // Waits until the stub listens on the new chat, so events the stub sends later reach the
        // screen.
        waitUntil { server.chats().size > before && server.isListening(server.chats().last().id) }
        return server.chats().last().id
    }

    /** The agent writes while fetching the event fails; the typing that follows shows it was handled. */
    private fun missAgentMessage(id: String, text: String) {
        // Fetching any one event fails, so the agent's message is announced but cannot be loaded.
        server.failPath(".*/events/[^/]+", 500)
        server.agentMessage(id, text)
        // The typing after it shows the screen has handled the missed event, so the check that the
        // text is absent is not made too early.
        server.agentTyping(id)
        waitUntil { TYPING in chat.texts }
        server.clearFailures()
        // Typing off so the next part of the test starts with no bubble.
        server.agentTyping(id, typing = false)
        waitUntil { TYPING !in chat.texts }
        assertFalse(text in chat.texts)
    }

    private fun endChat() {
        shadowOf(chat).clickMenuItem(R.id.chatMenuEndChat)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun Activity.send(text: String) {
        findViewById<EditText>(R.id.chatInput).setText(text)
        findViewById<View>(R.id.chatSendButton).performClick()
    }

    /** The list row that shows the text. */
    private fun Activity.row(text: String): View {
        val list = findViewById<RecyclerView>(R.id.chatRecyclerView)
        // Takes the last matching row, so the newest copy of a repeated text wins; it throws if no
        // visible row shows the text.
        return (0 until list.childCount).map { list.getChildAt(it) }.last { text in visibleTexts(it) }
    }

    /** Answers the file picker the attach button opens. */
    private fun Activity.pick(file: File) {
        findViewById<View>(R.id.chatAttachButton).performClick()
        // The attach button starts the picker for a result; the test answers it with the file's
        // URI as if the user picked it.
        val picker = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Taps the attachment's name; returns the file the viewer is started with. */
    private fun Activity.open(name: String): Uri = viewer(name).data!!

    /** Taps the attachment's name once it can be tapped; returns the viewer started. */
    private fun Activity.viewer(name: String): Intent {
        // Waits until the name is enabled, since a tap before that would start no viewer.
        waitUntil { row(name).findViewById<View>(R.id.attachmentName).isEnabled }
        row(name).findViewById<View>(R.id.attachmentName).performClick()
        var viewer: Intent? = null
        waitUntil {
            // Takes started activities one by one until a view intent comes up; the others are
            // dropped.
            viewer = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            viewer != null
        }
        return viewer!!
    }

    /**
     * Written to the cache dir so the picker result can point at a real file.
     */
    private fun file(name: String, content: String) = File(app.cacheDir, name).apply { writeText(content) }

    companion object {
        private const val EMAIL = "ann@example.com"
        private const val GREETING = "Hi! Ask anything and an agent will join you here."
        private const val EMAIL_PROMPT = "Got it. Real quick, what’s your email address? We’ll use it for any follow-up messages."
        private const val THANKS = "Thanks! Someone from our team will jump into the chat soon."
        private const val IDLE = "Since the chat has gone idle, I'll end this chat in a few minutes."
        private const val NOT_SENT = "Message not sent"
        /**
         * The text the typing bubble shows.
         */
        private const val TYPING = "…"
        @ClassRule
        @JvmField
        val stub = StubServerRule()
        private val server get() = stub.server
    }
}
