/*
 * Robolectric tests of the push processor. Push data maps are handed to it off the main thread,
 * and the notifications it posts are read back through the shadow notification manager. Chat tests
 * start a real chat on the chat screen against the stub server and have the agent post messages.
 * They then send pushes carrying the ids the server returned, so the processor can fetch and store
 * those events. Notification actions are fired as pending intents to check replies, mark as read
 * and which screen each notification opens. Beacon is built inside each test or helper, and server
 * failures are cleared after each test.
 */
package com.melvinia.beacon.ui

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.core.app.NotificationCompat
import app.chat.repository.ChatDatastore
import app.chat.repository.ChatEventRepository
import app.di.KoinConfig
import app.ui.state.FormFieldValues
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import java.io.ByteArrayOutputStream
import java.util.concurrent.FutureTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testsupport.startNextScreen
import testsupport.texts
import testsupport.waitUntil
import testsupport.StubServerRule

@RunWith(RobolectricTestRunner::class)
class BeaconPushNotificationsProcessorTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access reads the shadow of the current notification manager.
     */
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val processor = BeaconPushNotificationsProcessor()

    /**
     * Cleared after each test, because startChat leaves the realtime auth failure set on the
     * shared server.
     */
    @After
    fun clearFailures() = server.clearFailures()

    /** Handed over on a worker thread, as the host's messaging service does. */
    private fun process(vararg data: Pair<String, String>): Boolean {
        // FutureTask carries the return value and any thrown exception back; get rethrows the
        // exception wrapped in an ExecutionException.
        val result = FutureTask { processor.process(app, mapOf(*data)) }
        Thread(result).start()
        // The test thread keeps waiting here until the worker has finished.
        waitUntil { result.isDone }
        return result.get()
    }

    private fun Notification.messages() =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(this)!!.messages

    /**
     * Every chat reply push carries the agent's name and a photo given as a data URL.
     */
    private fun reply(chatId: String, eventId: String, body: String) = process(
        "twi_action" to "BEACON_CHAT_AGENT_REPLY", "chat_id" to chatId, "event_id" to eventId,
        "body" to body, "agent_name" to "Casey Stone", "agent_photo_url" to avatar()
    )

    /** A small PNG as a data URL, the agent's photo. */
    private fun avatar(): String {
        val png = ByteArrayOutputStream()
        // A 4 by 4 bitmap keeps the encoded photo small, and NO_WRAP keeps the Base64 on one line,
        // as a data URL needs.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * The user starts a chat on the chat screen, with the realtime channel refused so that only
     * pushes bring the agent's messages; the agent joins. Returns the chat id and the screen, in front.
     */
    private fun startChat(email: String): Pair<String, ActivityController<ChatActivity>> {
        Beacon.Builder().withBeaconId(server.beaconId).build()
        Beacon.identify(email)
        server.failPath("/v1/pusher/auth", 403)
        val screen = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.createIntent(app)).setup()
        val rows = screen.get().findViewById<RecyclerView>(R.id.chatRecyclerView)
        // The first row shows the chat screen has loaded before the user types.
        waitUntil { rows.adapter!!.itemCount > 0 }
        screen.get().findViewById<EditText>(R.id.chatInput).setText("Where is my order?")
        screen.get().findViewById<View>(R.id.chatSendButton).performClick()
        // The thank-you text is read from the same strings the app uses, so the wait does not
        // depend on the wording.
        val thanks = KoinConfig.starter.getApplication()!!.koin.get<BeaconStrings>().chatbotThankYouMessage
        waitUntil { thanks in screen.get().texts }
        // The chat is found by the customer's email, so each test uses its own address on the
        // shared server.
        val chatId = server.chats().single { it.customer.email == email }.id
        server.agentJoin(chatId)
        return chatId to screen
    }

    @Test
    fun agentReplyShowsMessagingNotificationWhileTheChatScreenIsAway() {
        val (chatId, screen) = startChat("reply@example.com")
        val first = server.agentMessage(chatId, "Hello from Casey")
        // While the chat screen is in front, the push is handled and returns true, but nothing is
        // posted.
        assertTrue(reply(chatId, first, "Hello from Casey"))
        assertTrue("chat screen in front", manager.allNotifications.isEmpty())

        // Stopping the screen puts it away, so later pushes for this chat post a notification.
        screen.pause().stop()
        // A push for a chat other than the one on screen is handled without a notification.
        assertTrue(reply("another-chat", first, "Not this one"))
        assertTrue(manager.allNotifications.isEmpty())

        // The HTML tags are expected to be stripped from the notification text.
        val second = server.agentMessage(chatId, "Your order ships <b>today</b>")
        assertTrue(reply(chatId, second, "Your order ships <b>today</b>"))
        val notification = manager.allNotifications.single()
        val message = notification.messages().single()
        assertEquals("Your order ships today", message.text.toString())
        assertEquals("Casey Stone", message.person!!.name)
        // The icon comes from the photo data URL in the push.
        assertNotNull(message.person!!.icon)
        assertEquals(listOf("Mark as read", "Reply"), notification.actions.map { it.title.toString() })
        val events = KoinConfig.starter.getApplication()!!.koin.get<ChatEventRepository>()
        // The repository lookup runs on the IO dispatcher and shows that the processor fetched the
        // event and stored it.
        assertTrue("fetched and stored", runBlocking(Dispatchers.IO) { events.hasEvent(second) })

        // A later message is added to the same notification. The first message, handled while the
        // screen was in front, is not in it.
        val third = server.agentMessage(chatId, "Anything else?")
        assertTrue(reply(chatId, third, "Anything else?"))
        assertEquals(listOf("Your order ships today", "Anything else?"),
            manager.allNotifications.single().messages().map { it.text.toString() })
    }

    @Test
    fun replyFromTheNotificationIsSentAndMarkAsReadDismissesIt() {
        val (chatId, screen) = startChat("answer@example.com")
        screen.pause().stop()
        reply(chatId, server.agentMessage(chatId, "Which size?"), "Which size?")
        val actions = manager.allNotifications.single().actions

        // The reply action is the one with a remote input. Its result is filled into an intent the
        // way the system does when the user types.
        val replyAction = actions.single { it.remoteInputs != null }
        val typed = Intent()
        RemoteInput.addResultsToIntent(replyAction.remoteInputs, typed,
            Bundle().apply { putCharSequence(replyAction.remoteInputs.single().resultKey, "Size M please") })
        replyAction.actionIntent.send(app, 0, typed)
        // The typed text reaches the server as a chat event and then appears as the last message
        // in the same notification.
        waitUntil { server.chats().single { it.id == chatId }.events.any { it.body == "Size M please" } }
        waitUntil { manager.allNotifications.single().messages().last().text.toString() == "Size M please" }

        // The other action, mark as read, removes the notification.
        actions.single { it.remoteInputs == null }.actionIntent.send()
        waitUntil { manager.allNotifications.isEmpty() }
    }

    @Test
    fun eachChatsReplyActionAnswersItsOwnNotification() {
        Beacon.Builder().withBeaconId(server.beaconId).build()
        val chats = KoinConfig.starter.getApplication()!!.koin.get<ChatDatastore>()
        for (chatId in listOf("chat-a", "chat-b")) {
            // The stored chat id is set to each chat before that chat's push.
            chats.chatId = chatId
            assertTrue(reply(chatId, "event-$chatId", "From $chatId"))
        }
        val shown = app.getSystemService(NotificationManager::class.java).activeNotifications
        assertEquals(2, shown.size)
        for (posted in shown) {
            val replyAction = posted.notification.actions.single { it.remoteInputs != null }
            // Each reply action's intent carries the id of its own notification, which tells the
            // two notifications apart.
            assertEquals(posted.id, shadowOf(replyAction.actionIntent).savedIntent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0))
        }
    }

    @Test
    fun chatPushesNotifyInAFreshProcessAndChatEndedEndsTheChat() {
        val (chatId, screen) = startChat("ended@example.com")
        screen.pause().stop().destroy()
        app.onCreate() // a new process, in which the chat screen was never opened
        assertTrue(reply(chatId, server.agentMessage(chatId, "Still with us?"), "Still with us?"))
        assertEquals("Still with us?", manager.allNotifications.single().messages().single().text.toString())
        // The chat notification channel is created in this new process too.
        assertEquals("Chat", app.getSystemService(NotificationManager::class.java).getNotificationChannel("hs_beacon_chat").name)
        // The inactivity push replaces the reply notification rather than adding a second one.
        assertTrue(process("twi_action" to "BEACON_CHAT_INACTIVITY", "chat_id" to chatId, "body" to "Still there?"))
        val inactive = manager.allNotifications.single()
        assertEquals("Your chat is about to end", inactive.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // The ended push also replaces it, and tapping it opens the conversations list instead of
        // the chat.
        assertTrue(process("twi_action" to "BEACON_CHAT_ENDED", "chat_id" to chatId, "body" to "Thanks for chatting"))
        val ended = manager.allNotifications.single()
        assertEquals("Thanks for chatting", ended.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(BeaconConversationsActivity::class.java.name,
            shadowOf(ended.contentIntent).savedIntent.component!!.className)

        // Opening the chat again shows the ended state.
        val again = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.createIntent(app)).setup().get()
        waitUntil { "All done!" in again.texts }
    }

    @Test
    fun conversationRepliesOpenEachItsOwnConversation() {
        Beacon.Builder().withBeaconId(server.beaconId).build()
        Beacon.identify("convo@example.com")
        val api = KoinConfig.starter.getApplication()!!.koin.get<BeaconUiApi>()
        for (text in listOf("It ships today", "Your refund is on its way")) {
            // Conversations are created through the app's API, so each push names a conversation
            // the server knows.
            val conversationId = runBlocking(Dispatchers.IO) {
                api.createConversation(FormFieldValues("Pat", "Order", "Where is it?", "convo@example.com", emptyMap(), emptyList()),
                    emptyList(), emptyList(), emptyMap())
            }
            server.agentReply(conversationId, text)
            assertTrue(process("twi_action" to "BEACON_CONVERSATION_REPLY", "conversation_id" to conversationId,
                "title" to "Casey replied", "body" to text))
        }
        val notifications = manager.allNotifications
        // Each conversation gets its own notification, and both are kept.
        assertEquals(2, notifications.size)
        assertEquals("Casey replied", notifications[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // Tapping each notification opens a conversation screen that shows that notification's
        // reply text.
        for (notification in notifications.reversed()) {
            notification.contentIntent.send()
            val screen = startNextScreen()
            assertTrue(screen is BeaconConversationActivity)
            val text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
            waitUntil { text in screen.texts }
        }
    }

    @Test
    fun otherPushesAreNotBeaconNotifications() {
        // A data map without a twi_action key, or no map at all, is not treated as Beacon's.
        assertFalse(BeaconPushNotificationsProcessor.isBeaconNotification(mapOf("message" to "hi")))
        assertFalse(BeaconPushNotificationsProcessor.isBeaconNotification(null))
        assertFalse(process("message" to "hi"))
        // An unknown twi_action value still counts as Beacon's, but processing it returns false
        // and posts nothing.
        assertTrue(BeaconPushNotificationsProcessor.isBeaconNotification(mapOf("twi_action" to "BEACON_OTHER")))
        assertFalse(process("twi_action" to "BEACON_OTHER", "chat_id" to "1"))
        assertTrue(manager.allNotifications.isEmpty())
    }

    companion object {
        @ClassRule
        @JvmField
        val stub = StubServerRule()
        private val server get() = stub.server
    }
}
