/*
 * Tests the previous-messages list, reached through BeaconActivity.open with PREVIOUS_MESSAGES.
 * With no identified customer the list asks for an email, rejects an invalid one, and saves a
 * valid one to Beacon before listing that customer's conversations. The tests also cover paging on
 * scroll, a failed load with retry, and the empty message. open skips the first started screen and
 * returns the list once no loading indicator shows.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.ui.domain.conversation.BeaconConversationActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.isLoading
import testsupport.postConversation
import testsupport.startNextScreen
import testsupport.texts
import testsupport.waitUntil
import testsupport.StubServerRule

@RunWith(RobolectricTestRunner::class)
class BeaconConversationsActivityTest {

    @Before
    fun setUp() {
        // The server is shared by every test in the class, so failures set by an earlier test are
        // cleared.
        server.clearFailures()
        Beacon.Builder().withBeaconId(server.beaconId).build()
    }

    @Test
    fun withoutEmailItAsksForOneThenListsTheConversationsAndOpensOne() {
        // No one is identified in this test, so the list must ask for an email.
        post("ask@example.com", "Printer jam")
        val list = open()
        assertTrue(list.findViewById<View>(R.id.conversationsEmailPrompt).isShown)

        // An address without a domain is rejected with an error on the field.
        list.submitEmail("ask@")
        waitUntil { list.findViewById<TextInputLayout>(R.id.email_prompt_layout).error == "Please use a valid email address" }
        list.submitEmail("ask@example.com")
        waitUntil { "Printer jam" in list.texts }
        // A valid address is saved as the Beacon email and used to load the list.
        assertEquals("ask@example.com", Beacon.email())

        // A row opens the conversation screen, which loads that conversation.
        list.recycler().getChildAt(0).performClick()
        val conversation = startNextScreen()
        assertTrue(conversation is BeaconConversationActivity)
        waitUntil { "About Printer jam" in conversation.texts }
    }

    @Test
    fun theListLoadsFurtherPagesAsItScrolls() {
        (1..7).forEach { post("pages@example.com", "Question $it") }
        Beacon.identify("pages@example.com")
        val list = open()
        // "Question 7" shows on the first page, so the newest conversation is listed first.
        waitUntil { "Question 7" in list.texts }
        list.recycler().scrollToPosition(4)
        // Scrolling to the fifth row asks for the next page, which brings the count to all seven.
        waitUntil { list.recycler().adapter!!.itemCount == 7 }
        list.recycler().scrollToPosition(6)
        waitUntil { "Question 1" in list.texts }
    }

    @Test
    fun aFailedLoadOffersRetryAndNoConversationsShowTheEmptyMessage() {
        Beacon.identify("none@example.com")
        // Fails only the conversations path, so the list reaches its error view.
        server.failPath(".*/conversations", 500)
        val list = open()
        waitUntil { "Try again" in list.texts }
        server.clearFailures()
        list.findViewById<View>(R.id.beaconErrorActionButton).performClick()
        // The retry button reloads, and this customer has no conversations, so the empty message
        // shows.
        waitUntil { "No previous messages found." in list.texts }
    }

    @Test
    fun typingAfterAnInvalidEmailClearsTheError() {
        val list = open()
        list.submitEmail("typo@")
        val layout = list.findViewById<TextInputLayout>(R.id.email_prompt_layout)
        waitUntil { layout.error != null }
        // Appending text clears the error straight away, so no wait is needed before the check.
        list.findViewById<EditText>(R.id.email_prompt_email).append("example.com")
        assertNull(layout.error)
    }

    private fun open(): Activity {
        BeaconActivity.open(RuntimeEnvironment.getApplication(), BeaconScreens.PREVIOUS_MESSAGES, emptyList())
        startNextScreen()
        // The first screen started is skipped; the second is the list.
        return startNextScreen().also { list -> waitUntil { !isLoading(list.window.decorView) } }
    }

    private fun post(email: String, subject: String) = postConversation(url, server.beaconId, email, subject)

    /**
     * The list's RecyclerView sits inside the data view, so it is looked up there.
     */
    private fun Activity.recycler() =
        findViewById<View>(R.id.conversationsDataView).findViewById<RecyclerView>(R.id.beacon_data_recycler_view)

    private fun Activity.submitEmail(email: String) {
        findViewById<EditText>(R.id.email_prompt_email).setText(email)
        findViewById<View>(R.id.save_email_button).performClick()
    }

    companion object {
        @ClassRule
        @JvmField
        val stub = StubServerRule()
        /**
         * One server for all tests of the class.
         */
        private val server get() = stub.server
        /**
         * Base URL of the server, which postConversation posts to.
         */
        private val url get() = stub.url
    }
}
