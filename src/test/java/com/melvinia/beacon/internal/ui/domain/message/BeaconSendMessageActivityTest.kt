/*
 * Robolectric tests of the contact form screen, run against one stub server shared by the whole
 * class. Each test opens the form through the host entry point, which starts a routing screen and
 * then the form. The tests drive the form's text inputs, which the helpers find by walking the
 * view tree under the form container in layout order. Results are checked through the visible
 * texts, hints and errors, and through the conversations the stub server records. The controller
 * of the form on screen is kept in `current`, so `reopen` can tear it down and start the form
 * again.
 */
package com.melvinia.beacon.internal.ui.domain.message

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.startNextController
import testsupport.startNextScreen
import testsupport.texts
import testsupport.waitUntil
import testsupport.StubServerRule

@RunWith(RobolectricTestRunner::class)
class BeaconSendMessageActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Failures set by an earlier test stay on the shared server, so they are cleared before
        // Beacon is built again.
        server.clearFailures()
        Beacon.Builder().withBeaconId(server.beaconId).build()
    }

    @Test
    fun theFormAsksForTheConfiguredFieldsFilledFromThePreFilledForm() {
        // Custom field values are keyed by field id. Field 2 is the topic list, and its value "5"
        // is expected to show as the label Technical problem. Field 9 has no input among the seven
        // hints below.
        Beacon.addPreFilledForm(PreFilledForm("Ann Lee", "Refund", "It broke", mapOf(5 to "A-17", 2 to "5", 9 to "b42")))
        val form = openForm()

        assertEquals(listOf("Name", "Email address", "Subject", "How can we help?", "Order number", "Topic",
            "Date of purchase"), form.hints())
        assertTrue(form.texts.toString(), form.texts.containsAll(listOf("Ann Lee", "Refund", "It broke", "A-17", "Technical problem")))
    }

    @Test
    fun sendingCreatesTheConversationWithFieldsAttachmentAndTimeline() {
        Beacon.addPreFilledForm(PreFilledForm(customFieldValues = mapOf(9 to "b42")))
        // The email is left empty. This draft must survive leaving the form and coming back
        // through the home screen.
        openForm().fillIn("Ann Lee", "", "Refund", "It broke")
        // The form is fully destroyed, so the reopened form can only get these values from a kept
        // draft.
        current!!.pause().stop().destroy()
        BeaconActivity.open(app, BeaconScreens.DEFAULT, emptyList())
        startNextScreen()
        val home = startNextScreen()
        waitUntil { "Reset your password" in home.texts }
        // This search is what the server later receives as the single timeline event of type
        // search.
        home.findViewById<EditText>(R.id.answersSearchView).apply { setText("password") }
            .onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { "When your account is locked" in home.texts }
        home.findViewById<View>(R.id.homeAskChooseEmail).performClick()
        val form = startNextScreen()
        form.awaitLoad()

        assertTrue(form.texts.toString(), form.texts.containsAll(listOf("Ann Lee", "Refund", "It broke")))
        form.input(1).setText("ann@example.com")
        form.input(4).setText("A-17")
        // Input 5 is the topic list; choosing row 1 in its dialog sends "1" as the value of field
        // 2.
        form.input(5).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        form.input(6).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 2, 15) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        form.pick(file("receipt.pdf", "%PDF-1"))
        waitUntil { "receipt.pdf" in form.texts }
        form.findViewById<View>(R.id.sendMessageSendButton).performClick()
        waitUntil { "We're on it!" in form.texts }

        val sent = server.conversations().last()
        assertEquals("ann@example.com", sent.customer.email)
        assertEquals(listOf("Ann Lee", "Refund", "It broke"), listOf(sent.request["name"], sent.subject, sent.threads[0].body))
        // The expected map uses Long keys because the parsed request holds the ids as Long, and
        // Integer keys would not compare equal.
        assertEquals(mapOf(5L to "A-17", 2L to "1", 8L to "2024-03-15", 9L to "b42"),
            (sent.request["customFields"] as List<*>).associate { (it as Map<*, *>)["id"] to it["value"] })
        assertEquals("%PDF-1", String(sent.threads[0].attachments.single().bytes))
        val event = (sent.request["timelineEvents"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("search", mapOf("query" to "password")), listOf(event["type"], event["data"]))

        // After a send, the name and email inputs are no longer shown, so subject and message come
        // first. The sent subject and message are not offered again as a draft.
        BeaconSendMessageActivity.start(form)
        val again = startNextScreen()
        again.awaitLoad()
        assertEquals(listOf("Subject", "How can we help?"), again.hints().take(2))
        assertFalse(again.texts.toString(), again.texts.any { it == "Refund" || it == "It broke" })
    }

    @Test
    fun aRefusedSendShowsWhy() {
        val form = openForm()
        // With everything empty and a malformed email, the errors come back in layout order. The
        // fifth error follows the four standard inputs, so it belongs to a custom field.
        form.fillIn("", "ann@", "", "")
        form.findViewById<View>(R.id.sendMessageSendButton).performClick()
        waitUntil { form.errors().isNotEmpty() }
        assertEquals(listOf("Field required", "Please use a valid email address", "Field required", "Field required",
            "Field required"), form.errors())

        form.fillIn("Ann Lee", "ann@example.com", "Upload", "See file")
        // Choosing a topic row completes the form, so the send gets as far as the upload.
        form.input(5).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 0)
        form.pick(file("broken.pdf", "x"))
        waitUntil { "broken.pdf" in form.texts }
        // Only attachment uploads fail here. The error names the file, and no conversation with
        // this subject is recorded.
        server.failPath(".*/attachments", 500)
        form.findViewById<View>(R.id.sendMessageSendButton).performClick()
        waitUntil { "There was a problem uploading broken.pdf." in form.texts }
        assertTrue(server.conversations().none { it.subject == "Upload" })
    }

    @Test
    fun attachmentsArePickedCheckedListedAndRemoved() {
        val form = openForm()
        form.pick(file("photo.png", "png"))
        waitUntil { "photo.png" in form.texts }
        assertTrue(form.texts.toString(), "Attachments (1)" in form.texts)
        form.findViewById<View>(R.id.attachmentItemRemove).performClick()
        waitUntil { "photo.png" !in form.texts }

        // 10485761 bytes is 10 × 1024 × 1024 plus one, the smallest size over the limit. setLength
        // sizes the file without writing content.
        val big = file("big.pdf", "").also { RandomAccessFile(it, "rw").use { f -> f.setLength(10485761) } }
        form.pick(big)
        waitUntil { "Attachments may be no larger than 10MB" in form.texts }
        form.pick(file("setup.exe", "MZ"))
        waitUntil { "Files of type .exe can not be attached." in form.texts }
        // This file is never written, so the picked URI points at nothing and the generic upload
        // error is shown.
        form.pick(File(app.cacheDir, "gone.pdf"))
        waitUntil { "There was a problem uploading your attachment. Please try again in a moment." in form.texts }
        // None of the rejected files was added to the list.
        assertFalse(form.texts.toString(), form.texts.any { it.endsWith(".pdf") || it.endsWith(".exe") })
    }

    @Test
    fun leavingWithTextKeepsADraftUntilTheHostResetsIt() {
        Beacon.addPreFilledForm(PreFilledForm(subject = "From the app"))
        openForm().apply { fillIn("Ann Lee", "", "From the app", "Half written") }
        reopen().apply {
            assertTrue(texts.toString(), texts.containsAll(listOf("Ann Lee", "From the app", "Half written")))
        }

        // contactFormReset drops the typed draft, but the pre-filled subject still shows.
        reopen { Beacon.contactFormReset() }.apply {
            assertTrue(texts.toString(), "From the app" in texts && "Half written" !in texts)
        }
        // Leaving again kept the pre-filled subject as the draft, so both go.
        reopen { Beacon.contactFormReset(); Beacon.prefilledFormReset() }.apply {
            assertFalse(texts.toString(), "From the app" in texts)
        }
    }

    /**
     * Set by showForm; reopen requires it to be non-null.
     */
    private var current: org.robolectric.android.controller.ActivityController<Activity>? = null

    /** Opens the form as the host does, loading the config first. */
    private fun openForm(): Activity {
        // The first screen started is the routing screen; the form follows it.
        BeaconActivity.open(app, BeaconScreens.CONTACT_FORM_SCREEN, emptyList())
        startNextScreen()
        return showForm()
    }

    /** Leaves the open form, lets the host act, and starts the form again. */
    private fun reopen(hostCall: () -> Unit = {}): Activity {
        // The form is destroyed before the host call, so the call acts on the kept draft. The
        // destroyed activity is still the context for starting the form again.
        val left = current!!.pause().stop().destroy().get()
        hostCall()
        BeaconSendMessageActivity.start(left)
        return showForm()
    }

    private fun showForm(): Activity {
        // The form is held as a controller so its lifecycle can be driven later.
        current = startNextController()
        val form = current!!.get()
        form.awaitLoad()
        return form
    }

    /** The loaded form shows the attach button the config allows. */
    private fun Activity.awaitLoad() = waitUntil { findViewById<View>(R.id.sendMessageAttachButton).isShown }

    /**
     * writeText replaces any content a file kept from an earlier test.
     */
    private fun file(name: String, content: String) =
        File(app.cacheDir, name).apply { writeText(content) }

    /** Answers the file picker the attach button opens. */
    private fun Activity.pick(file: File) {
        findViewById<View>(R.id.sendMessageAttachButton).performClick()
        // Takes the intent the attach button started for a result and answers it with the file's
        // URI, as a picker would.
        val picker = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Fills inputs 0 to 3 in order; an empty string clears a field.
     */
    private fun Activity.fillIn(name: String, email: String, subject: String, message: String) =
        listOf(name, email, subject, message).forEachIndexed { i, text -> input(i).setText(text) }

    /** The text inputs in form order: name, email, subject, message, then the custom fields. */
    private fun Activity.input(index: Int) = layouts()[index].editText!!

    /**
     * Only shown layouts count, so a hint's position can differ from the index input() uses once
     * the form hides inputs.
     */
    private fun Activity.hints() = layouts().filter { it.isShown }.map { it.hint.toString() }

    private fun Activity.errors() = layouts().filter { it.isShown }.mapNotNull { it.error?.toString() }

    private fun Activity.layouts(): List<TextInputLayout> {
        // Searches depth-first, so the list follows child order in the view tree; a
        // TextInputLayout is not searched further.
        fun all(view: View): List<TextInputLayout> = when (view) {
            is TextInputLayout -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { all(view.getChildAt(it)) }
            else -> emptyList()
        }
        return all(findViewById(R.id.sendMessageForm))
    }

    companion object {
        /**
         * The class rule starts one stub server for all tests, and its recorded conversations
         * accumulate across them.
         */
        @ClassRule
        @JvmField
        val stub = StubServerRule()
        private val server get() = stub.server
    }
}
