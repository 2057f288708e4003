/*
 * Tests the Beacon facade against a stub server shared by the whole class: starting up with
 * auto-init turned off, the identify, login, logout and clear calls, the calls that throw
 * SDKInitException, and customer and session attributes. Screens open as a host opens them,
 * through BeaconActivity.open; the helpers then start the navigate screen and the screen it opens.
 * The customer profile and conversation the server received are then read back from the stub to
 * check what the widget sent.
 */
package com.melvinia.beacon

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import testsupport.TestApp
import testsupport.isLoading
import testsupport.startNextController
import testsupport.startNextScreen
import testsupport.waitUntil
import testsupport.StubServerRule

@RunWith(RobolectricTestRunner::class)
class BeaconTest {

    private val app = RuntimeEnvironment.getApplication()

    /** A host that turned auto-init off with the manifest meta-data. */
    class ManualInitApp : TestApp() {
        override fun onCreate() {
            // The meta-data goes into the package info before super.onCreate, so any startup work
            // in the base class already sees auto-init turned off.
            shadowOf(packageManager).getInternalMutablePackageInfo(packageName).applicationInfo.metaData =
                Bundle().apply { putBoolean("com.melvinia.beacon.AUTO_INIT", false) }
            super.onCreate()
        }
    }

    /**
     * Builds without withContext; the manual-init test is the one that passes a context.
     */
    private fun build() = Beacon.Builder().withBeaconId(server.beaconId).build()

    /** Opens the widget on the screen as the host does; returns the screen the navigate screen opened. */
    private fun open(screen: BeaconScreens): ActivityController<Activity> {
        // This opens the navigate screen; startNextScreen drives it, and the screen it starts is
        // then taken under a controller.
        BeaconActivity.open(app, screen, emptyList())
        startNextScreen()
        return startNextController()
    }

    private fun openHome(): Activity = open(BeaconScreens.DEFAULT).get().also { home ->
        assertTrue(home is HomeActivity)
        // Waiting until nothing shows as loading lets the test read what the home screen's
        // requests sent to the stub.
        waitUntil { !isLoading(home.window.decorView) }
    }

    private fun openContactForm(): ActivityController<Activity> = open(BeaconScreens.CONTACT_FORM_SCREEN).also { form ->
        waitUntil { form.get().findViewById<View>(R.id.sendMessageForm).isShown }
    }

    private fun Activity.field(id: Int): EditText = findViewById(id)

    /**
     * single() throws unless exactly one customer has that email, so a duplicate customer also
     * fails the test.
     */
    private fun profile(email: String) = server.customers().single { it.email == email }.profile!!

    @Test
    @Config(application = ManualInitApp::class)
    fun withAutoInitOffTheHostInitialisesWithItsContext() {
        // With auto-init off, even isEnabled throws until the host builds.
        assertThrows(SDKInitException::class.java) { Beacon.isEnabled() }

        Beacon.Builder().withContext(app).withBeaconId(server.beaconId).build()

        assertEquals(server.beaconId, Beacon.beaconId())
        // Four suggestions: the stub's three article previews and its one link.
        assertEquals(4, Beacon.getRepositoryInstance().suggestions.size)
    }

    @Test
    fun identifyAndLoginSetTheIdentityTheServerGetsAndLogoutAndClearDropIt() {
        build()
        Beacon.identify("ada@example.com", "sig-1", "Ada", "Lovelace", "https://example.com/ada.png")
        openHome()
        val profile = profile("ada@example.com")
        // The name joins first and last name with a space; company and job title are empty because
        // identify sets neither.
        assertEquals(listOf("Ada Lovelace", "", "", "https://example.com/ada.png"),
            listOf(profile["name"], profile["company"], profile["jobTitle"], profile["avatar"]))
        assertEquals(listOf("ada@example.com", "sig-1"), listOf(Beacon.email(), Beacon.signature()))

        Beacon.identify("bo@example.com")
        // Identifying with only an email sets the signature to an empty string; login below
        // behaves the same way.
        assertEquals(listOf("bo@example.com", ""), listOf(Beacon.email(), Beacon.signature()))
        Beacon.login("cy@example.com", "sig-3")
        assertEquals(listOf("cy@example.com", "sig-3"), listOf(Beacon.email(), Beacon.signature()))
        Beacon.login("di@example.com")
        assertEquals(listOf("di@example.com", ""), listOf(Beacon.email(), Beacon.signature()))

        Beacon.logout()
        assertFalse(Beacon.userHasEmail())

        Beacon.identify("ed@example.com", "sig-5")
        Beacon.addAttributeWithKey("plan", "gold")
        Beacon.clear()
        // After clear there is no email and no signature, and "plan" is gone, so removing it
        // returns false; the beacon id stays.
        assertEquals(listOf(false, "", false), listOf(Beacon.userHasEmail(), Beacon.signature(), Beacon.removeAttributeremoveAttribute("plan")))
        assertEquals(server.beaconId, Beacon.beaconId())
    }

    @Test
    fun callsThatCannotWorkThrowSDKInitException() {
        assertFalse(Beacon.isEnabled())
        // Before build, reading the id, identifying, getting the repository and building with no
        // beacon id all throw.
        val beforeBuild = listOf<() -> Any>(
            { Beacon.beaconId() }, { Beacon.identify("a@example.com") }, { Beacon.getRepositoryInstance() },
            { Beacon.Builder().build() }
        )
        beforeBuild.forEach { call -> assertThrows(SDKInitException::class.java) { call() } }

        build()
        // After build, email() throws while no one is identified, and an empty email or an empty
        // push token throws as well.
        val badValues = listOf<() -> Any>(
            { Beacon.email() }, { Beacon.identify("") }, { Beacon.login("", "sig") },
            { Beacon.identify("", "sig", "A", "B", "") }, { Beacon.setFirebaseCloudMessagingToken("") }
        )
        badValues.forEach { call -> assertThrows(SDKInitException::class.java) { call() } }
        // The identify calls that threw left no email behind.
        assertFalse(Beacon.userHasEmail())
    }

    @Test
    fun attributesGoWithTheCustomerAndTheNewConversation() {
        build()
        Beacon.identify("attrs@example.com")
        assertTrue(Beacon.addAttributeWithKey("plan", "gold"))
        assertTrue(Beacon.addAttributeWithKey("team", "blue"))
        assertTrue(Beacon.removeAttributeremoveAttribute("team"))
        // Removing works once; a second removal of the same key returns false.
        assertFalse(Beacon.removeAttributeremoveAttribute("team"))
        // 19 entries: "screen" plus key1 to key18.
        val session = mapOf("screen" to "checkout") + (1..18).associate { "key$it" to "v" }
        // With the blank key this map has 20 entries and is accepted; 21 entries (next line) are
        // refused.
        assertTrue(Beacon.setSessionAttributes(session + (" " to "blank key")))
        assertFalse(Beacon.setSessionAttributes((1..21).associate { "key$it" to "v" }))

        openHome()
        // Only "plan" reaches the profile, because "team" was removed before the home screen sent
        // it.
        assertEquals(mapOf("plan" to "gold"), profile("attrs@example.com")["attributes"])

        // Pre-fills custom field 2 with "5" before the contact form opens.
        Beacon.addPreFilledForm(PreFilledForm(customFieldValues = mapOf(2 to "5")))
        val form = openContactForm().get()
        form.field(R.id.sendMessageName).setText("Attr Tester")
        form.field(R.id.sendMessageSubject).setText("Attributes")
        form.field(R.id.sendMessageMessage).setText("Are they sent?")
        form.findViewById<View>(R.id.sendMessageSendButton).performClick()
        waitUntil { server.conversations().any { it.subject == "Attributes" } }
        // The new conversation's clientHeaders equal the 19-entry map: the blank-key entry is not
        // sent.
        assertEquals(session, server.conversations().single { it.subject == "Attributes" }.request["clientHeaders"])

        Beacon.clearAttributes()
        openHome()
        // After clearAttributes, the next home open sends an empty attributes map.
        assertEquals(emptyMap<String, String>(), profile("attrs@example.com")["attributes"])
    }

    companion object {
        @ClassRule
        @JvmField
        val stub = StubServerRule()
        private val server get() = stub.server
    }
}
