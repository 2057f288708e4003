/*
 * Tests BeaconConversationActivity, the thread list of a single conversation, against the
 * class-wide server. Conversations are created with postConversation and agentReply, and the
 * screen is opened from a reply-notification intent for the conversation's id. The first test
 * pages the threads five at a time and recreates the screen at chosen moments. It holds a page's
 * answer back by taking the server's lock, to check that pages are neither lost nor duplicated
 * across recreation. The other tests cover pull to refresh, opening agent attachments through a
 * content provider, and the owner label on a reused row.
 */
package com.melvinia.beacon.internal.ui.domain.conversation

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.state.ConversationState
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.ui.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.ui.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.ui.model.BeaconThreadUI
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
import testsupport.isLoading
import testsupport.postConversation
import testsupport.texts
import testsupport.waitUntil
import testsupport.StubServerRule

@RunWith(RobolectricTestRunner::class)
class BeaconConversationActivityTest {

    /**
     * Application context used to build intents and read started activities and the cache
     * directory.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every test starts from a Beacon built with the server's beacon id.
        Beacon.Builder().withBeaconId(server.beaconId).build()
    }

    @Test
    fun showsTheSubjectAndThreadsLoadsMoreAndKeepsThemAcrossRotation() {
        // The returned conversation id feeds agentReply and the screen's intent.
        val id = post("threads@example.com", "Printer jam")
        (1..5).forEach { server.agentReply(id, "Answer $it") }
        // The last reply carries a file, whose name must show as an attachment row.
        server.agentReply(id, "Here is the manual", "manual.pdf" to "%PDF".toByteArray())
        val screen = open(id)
        var conversation = screen.get()
        waitUntil { "Here is the manual" in conversation.texts }
        // The subject, the agent's name and initials, and the attachment's file name must all
        // appear.
        assertTrue(conversation.texts.toString(), conversation.texts.containsAll(listOf("Printer jam", "Casey Stone", "CS", "manual.pdf")))
        // Every row on screen shows a non-blank formatted date.
        assertTrue(conversation.dates().all { it.isNotBlank() })

        // rotated on the first page, scrolling then brings the second, not the first again
        conversation = screen.recreate().get()
        // The five rows of the first page come back without being loaded again.
        assertEquals(5, conversation.recycler().adapter!!.itemCount)
        conversation.recycler().scrollToPosition(4)
        // Seven means page two was appended after page one; asking for page one again would have
        // given ten.
        waitUntil { conversation.recycler().adapter!!.itemCount == 7 }
        conversation.recycler().scrollToPosition(6)
        waitUntil { "About Printer jam" in conversation.texts }
        // The customer's own thread is labelled "You".
        assertTrue(conversation.texts.toString(), "You" in conversation.texts)

        conversation = screen.recreate().get()
        // Waits for any load to end, so the count read next is not mid-request.
        waitUntil { !isLoading(conversation.window.decorView) }
        assertEquals(7, conversation.recycler().adapter!!.itemCount)
        assertEquals("Printer jam", conversation.findViewById<TextView>(R.id.conversationTitle).text.toString())

        // turned while the second page loads, which comes in before the new screen starts
        val again = open(id)
        conversation = again.get()
        waitUntil { conversation.recycler().adapter!!.itemCount == 5 }
        // the stand-in answers under its lock, so the second page waits until the screen has stopped
        synchronized(server) {
            conversation.recycler().scrollToPosition(4)
            // Six is the five threads plus the loading row, which shows that the page request is
            // out.
            waitUntil { conversation.recycler().adapter!!.itemCount == 6 }
            // Stopped while the lock is still held, so the page's answer can only be delivered
            // after the stop.
            again.pause().stop()
        }
        // watched here, as the stopped screen no longer does
        val state = (conversation as BeaconConversationActivity).getViewModel().state.apply { observeForever { } }
        // MoreLoaded is the signal that the second page has reached the view model.
        waitUntil { state.value is ConversationState.MoreLoaded }
        conversation = again.recreate().get()
        // The recreated screen must show the page that arrived while the old one was stopped,
        // reaching seven rows.
        conversation.recycler().scrollToPosition(6)
        waitUntil { "About Printer jam" in conversation.texts }
        assertEquals(7, conversation.recycler().adapter!!.itemCount)

        // turned while the second of three pages loads, which comes in after the new screen
        // started: that screen asks for no third page meanwhile, whose answer would be posted over
        // the second's
        (6..9).forEach { server.agentReply(id, "Answer $it") }
        val later = open(id)
        conversation = later.get()
        waitUntil { conversation.recycler().adapter!!.itemCount == 5 }
        synchronized(server) {
            conversation.recycler().scrollToPosition(4)
            waitUntil { conversation.recycler().adapter!!.itemCount == 6 }
            // Recreated while the second page's answer is still held back.
            conversation = later.recreate().get()
            // a loading row shows: the second page's, or a third page's asked for meanwhile
            waitUntil { conversation.recycler().adapter!!.itemCount == 6 }
        }
        Thread.sleep(1000) // every answer is in before the screen runs again
        // threads() reads the adapter's items, so ten means both full pages are in.
        waitUntil { conversation.threads().size == 10 }
        // Scrolling to the end asks for the third page, which holds the single remaining thread.
        conversation.recycler().scrollToPosition(9)
        waitUntil { "About Printer jam" in conversation.threads() }
        // Eleven distinct bodies (Answer 1 to 9, the manual reply and the customer's thread) mean
        // no page was shown twice or replaced another.
        assertEquals(11, conversation.threads().distinct().size)
    }

    @Test
    fun pullingDownLoadsTheNewReplies() {
        val id = post("pull@example.com", "Refund")
        val conversation = open(id).get()
        waitUntil { "About Refund" in conversation.texts }
        // The reply is added after the screen has loaded, so it can only appear through a refresh.
        server.agentReply(id, "Refund sent")

        val layout = conversation.findViewById<SwipeRefreshLayout>(R.id.conversationRefreshLayout)
        // A drag that starts at y 10 and moves about 590 pixels down the layout, far enough for
        // the layout to enter its refreshing state.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 600f,
            MotionEvent.ACTION_UP to 600f).forEach { (action, y) ->
            layout.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50f, y, 0))
        }
        assertTrue(layout.isRefreshing)
        // Robolectric does not run the spinner's view animation, at whose end the layout calls its listener.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The spinner stops only after the reload has brought in the new reply.
        waitUntil { "Refund sent" in conversation.texts && !layout.isRefreshing }
    }

    @Test
    fun tappingAnAttachmentOpensTheDownloadedFile() {
        val id = post("files@example.com", "Manual")
        server.agentReply(id, "Attached", "guide.pdf" to "%PDF-guide".toByteArray())
        val conversation = open(id).get()
        waitUntil { "guide.pdf" in conversation.texts }
        // textView finds the view that shows the file name anywhere in the window.
        conversation.textView("guide.pdf").performClick()

        var opened: Intent? = null
        // The file is opened only after it has been downloaded, so the test polls the
        // application's started intents and keeps the first non-null one.
        waitUntil { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
        val uri = opened!!.data!!
        // The file opens through a content URI of the app's own attachments provider, typed by the
        // file's extension.
        assertEquals(listOf(Intent.ACTION_VIEW, "content", "${app.packageName}.hs.beacon.attachmentsProvider", "application/pdf"),
            listOf(opened!!.action, uri.scheme, uri.authority, opened!!.type))
        // Without the read grant, the app that receives the intent could not read the URI.
        assertTrue(opened!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI's last segment names the cached copy under the beacon folder of cacheDir, which
        // must hold the downloaded bytes.
        assertEquals("%PDF-guide", File(app.cacheDir, "beacon/${uri.lastPathSegment}").readText())
    }

    @Test
    fun aRecycledRowShowsTheYouLabelOfTheUsersOwnThread() {
        val conversation = open(post("self@example.com", "Label")).get()
        waitUntil { "About Label" in conversation.texts }
        val adapter = conversation.recycler().adapter as ConversationItem
        // Replaces the loaded threads with two: an Unknown author at position 0 and Self at
        // position 1.
        adapter.clear()
        adapter.appendItems(listOf(BeaconThreadAuthor.Unknown, BeaconThreadAuthor.Self)
            .map { BeaconThreadUI(it, "2024-01-01T00:00:00Z", "Hello", emptyList()) })
        // The view type passed here is the row layout id.
        val row = adapter.onCreateViewHolder(conversation.recycler(), R.layout.hs_beacon_item_conversation)
        adapter.onBindViewHolder(row, 0)
        // The same holder is bound twice, as a RecyclerView reuses a row. The label must show for
        // Self even though the row was last bound to an Unknown author.
        adapter.onBindViewHolder(row, 1)
        val label = row.itemView.findViewById<TextView>(R.id.conversation_owner_label)
        assertEquals(listOf(View.VISIBLE, "You"), listOf(label.visibility, label.text.toString()))
    }

    @Test
    fun agentFilesOfAnyNameOpenWithTheTypeOfTheirLastExtension() {
        val id = post("names@example.com", "Names")
        // Each name maps to the type its last extension gives, so "a.b.pdf" must open as a PDF.
        val files = mapOf("qr.png" to "image/png", "w9.pdf" to "application/pdf", "a.b.pdf" to "application/pdf")
        // Each file's content is its own name, so every cached file can be matched to the file
        // that was clicked.
        server.agentReply(id, "Files", *files.keys.map { it to it.toByteArray() }.toTypedArray())
        val conversation = open(id).get()
        // Waits for the last of the three names, which means all of them have arrived.
        waitUntil { "a.b.pdf" in conversation.texts }
        files.forEach { (name, type) ->
            conversation.textView(name).performClick()
            var opened: Intent? = null
            waitUntil { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
            assertEquals(type, opened!!.type)
            assertEquals(name, File(app.cacheDir, "beacon/${opened!!.data!!.lastPathSegment}").readText())
        }
    }

    /**
     * Returns the controller after setup, so callers can recreate, pause or stop the screen as
     * well as get it.
     */
    private fun open(id: String) = Robolectric.buildActivity(BeaconConversationActivity::class.java,
        BeaconConversationActivity.createIntent(app, BeaconConversationReplyNotification(id, null, null))).setup()

    /** A conversation of a customer who is then identified on this device. */
    private fun post(email: String, subject: String) =
        postConversation(url, server.beaconId, email, subject).also { Beacon.identify(email) }

    private fun Activity.recycler() = findViewById<RecyclerView>(R.id.beacon_data_recycler_view)

    /** The bodies of the threads the list holds, in its order. */
    private fun Activity.threads() = (recycler().adapter as ConversationItem).items.map { it.body }

    /**
     * Reads only the rows currently attached to the RecyclerView, not every adapter position.
     */
    private fun Activity.dates() = (0 until recycler().childCount)
        .map { recycler().getChildAt(it).findViewById<TextView>(R.id.conversation_thread_date).text.toString() }

    private fun Activity.textView(text: String): View {
        // Depth-first search in child order, returning the first TextView whose whole text
        // matches.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // Throws when no view shows the text.
        return find(window.decorView)!!
    }

    companion object {
        /**
         * One server for all tests of the class.
         */
        @ClassRule
        @JvmField
        val stub = StubServerRule()
        private val server get() = stub.server
        /**
         * Base URL of the server, which postConversation posts to.
         */
        private val url get() = stub.url
    }
}
