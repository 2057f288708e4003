/*
 * Tests the reply composer that a conversation screen opens. openConversation posts a
 * conversation, identifies its author and opens its thread list. compose clicks a button on that
 * screen and returns the started composer. After each composer action, returnTo checks the request
 * code and feeds the composer's result code and intent back to the conversation. One test sends a
 * reply with a picked file and checks both the thread stored on the server and the reloaded list.
 * The other saves a draft by leaving, and then discards it.
 */
package com.melvinia.beacon.internal.ui.domain.conversation.reply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyNotification
import com.melvinia.beacon.ui.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.postConversation
import testsupport.startNextScreen
import testsupport.texts
import testsupport.waitUntil
import testsupport.StubServerRule

@RunWith(RobolectricTestRunner::class)
class BeaconComposeReplyActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every test starts from a Beacon built with the server's beacon id.
        Beacon.Builder().withBeaconId(server.beaconId).build()
    }

    @Test
    fun aReplyWithAnAttachmentIsSentAndTheConversationReloads() {
        val (id, conversation) = openConversation("reply@example.com", "Login fails")
        val compose = compose(conversation)
        compose.message().setText("Still failing")
        // The attach button starts a picker for a result. The test answers it with a file URI
        // pointing at a file it wrote to the cache.
        compose.findViewById<View>(R.id.composeReplyAttachButton).performClick()
        val picked = File(app.cacheDir, "log.txt").apply { writeText("error 42") }
        shadowOf(compose).receiveResult(shadowOf(compose).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picked)))
        // The file name shows once the attachment has been read.
        waitUntil { "log.txt" in compose.texts }
        compose.findViewById<View>(R.id.composeReplySendButton).performClick()
        // Sending finishes the composer once the reply has been accepted.
        waitUntil { compose.isFinishing }

        // The reply must be stored on the server as the last thread of this conversation.
        val reply = server.conversations().single { it.id.toString() == id }.threads.last()
        assertEquals("Still failing", reply.body)
        // The stored attachment holds exactly the picked file's bytes.
        assertEquals("error 42", String(reply.attachments.single().bytes))
        returnTo(conversation, compose)
        // After the result comes back, the conversation confirms the reply and reloads with it and
        // its file.
        waitUntil { conversation.texts.containsAll(listOf("Your reply was sent", "Still failing", "log.txt")) }
    }

    @Test
    fun leavingKeepsTheDraftAndDiscardingDropsIt() {
        val conversation = openConversation("draft@example.com", "Invoice").second
        var compose = compose(conversation)
        compose.message().setText("Half a reply")
        // Leaving with text in the message keeps it as a draft and reports resultDraftSaved.
        compose.onBackPressed()
        assertEquals(BeaconComposeReplyActivity.resultDraftSaved(), shadowOf(compose).resultCode)
        returnTo(conversation, compose)
        // With a draft saved, the reply button is replaced by the one that continues the draft.
        assertTrue(conversation.texts.toString(), "Continue writing…" in conversation.texts && "Add a reply" !in conversation.texts)

        compose = compose(conversation, R.id.conversationOpenDraftReplyButton)
        // The draft button reopens the composer, whose message is refilled after it starts.
        waitUntil { compose.message().text.toString() == "Half a reply" }
        compose.findViewById<View>(R.id.composeReplyDiscardButton).performClick()
        // Discarding reports resultDraftDiscarded.
        assertEquals(BeaconComposeReplyActivity.resultDraftDiscarded(), shadowOf(compose).resultCode)
        returnTo(conversation, compose)
        assertTrue(conversation.texts.toString(), "Add a reply" in conversation.texts && "Continue writing…" !in conversation.texts)
        // The conversation still has only its first thread, because a draft is never sent.
        assertTrue(server.conversations().single { it.subject == "Invoice" }.threads.size == 1)
    }

    private fun openConversation(email: String, subject: String): Pair<String, Activity> {
        // The author is identified after posting, so the opened conversation is the current
        // customer's own.
        val id = postConversation(url, server.beaconId, email, subject)
        Beacon.identify(email)
        val intent = BeaconConversationActivity.createIntent(app, BeaconConversationReplyNotification(id, null, null))
        val conversation = Robolectric.buildActivity(BeaconConversationActivity::class.java, intent).setup().get()
        // The customer's first thread reads "About" plus the subject, which marks the list as
        // loaded.
        waitUntil { "About $subject" in conversation.texts }
        return id to conversation
    }

    /**
     * The button defaults to starting a new reply; the draft test passes the continue-draft button
     * instead.
     */
    private fun compose(conversation: Activity, button: Int = R.id.conversationOpenReplyButton): Activity {
        conversation.findViewById<View>(button).performClick()
        return startNextScreen()
    }

    /** Hands the compose screen's result back to the conversation, as the system does. */
    private fun returnTo(conversation: Activity, compose: Activity) {
        // Takes the intent the conversation started for the composer, which must carry the
        // composer's request code.
        val request = shadowOf(conversation).nextStartedActivityForResult
        assertEquals(BeaconComposeReplyActivity.requestCode(), request.requestCode)
        shadowOf(conversation).receiveResult(request.intent, shadowOf(compose).resultCode, shadowOf(compose).resultIntent)
    }

    private fun Activity.message() = findViewById<EditText>(R.id.composeReplyMessage)

    companion object {
        // One server for all tests of the class.
        @ClassRule
        @JvmField
        val stub = StubServerRule()
        private val server get() = stub.server
        // Base URL of the server, which postConversation posts to.
        private val url get() = stub.url
    }
}
