/*
 * Robolectric tests of the host entry point and the routing screen it starts, run against a
 * class-wide stub server. The routing screen either finishes after starting the target screen, or
 * stays open with a misconfiguration or server error view. `open` waits for one of those outcomes,
 * and `nextScreen` takes the intent it started. The last test follows the lifecycle handler that
 * reports when the widget as a whole opens and closes.
 */
package com.melvinia.beacon.ui

import android.content.Intent
import android.content.res.Configuration
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.domain.navigate.CustomNavigateActivity
import com.melvinia.beacon.model.BeaconScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import testsupport.startNextScreen
import testsupport.texts
import testsupport.waitUntil
import testsupport.StubServerRule

@RunWith(RobolectricTestRunner::class)
class BeaconActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Failures left on the shared server by other tests are cleared before Beacon is built.
        server.clearFailures()
        Beacon.Builder().withBeaconId(server.beaconId).build()
    }

    /** Opens the widget on the screen and returns the navigate screen once it has routed or shown a view. */
    private fun open(screen: BeaconScreens, vararg args: String): CustomNavigateActivity {
        BeaconActivity.open(app, screen, args.toList())
        val navigate = startNextScreen() as CustomNavigateActivity
        // Waiting on either condition covers both outcomes: a routed screen finishes, and an error
        // view stops loading.
        waitUntil { navigate.isFinishing || !isLoading(navigate.window.decorView) }
        return navigate
    }

    /**
     * Robolectric removes the intent from its queue when it is read, so each call sees the next
     * start. Null means nothing was started.
     */
    private fun nextScreen(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun opensTheScreenTheNavigateScreenRoutesTo() {
        val routes = listOf(
            BeaconScreens.CONTACT_FORM_SCREEN to BeaconSendMessageActivity::class.java,
            BeaconScreens.CHAT to ChatActivity::class.java,
            BeaconScreens.PREVIOUS_MESSAGES to BeaconConversationsActivity::class.java
        )
        for ((screen, type) in routes) {
            assertTrue(open(screen).isFinishing)
            // The screen name is the failure message, so a failing pair is named.
            assertEquals(screen.name, type.name, nextScreen()!!.component!!.className)
        }

        // The article screen needs an article id. With one, it routes and the article loads from
        // the stub server.
        assertTrue(open(BeaconScreens.ARTICLE_SCREEN, "a1002").isFinishing)
        val article = startNextScreen()
        assertTrue(article is BeaconArticleActivity)
        waitUntil { "Reset your password" in article.texts }
    }

    @Test
    fun showsTheMisconfiguredViewWhenTheBeaconDoesNotOfferTheScreen() {
        val misconfigured = app.getString(R.string.hs_beacon_error_config)
        fun assertMisconfigured(screen: BeaconScreens, vararg args: String) {
            val navigate = open(screen, *args)
            assertFalse(navigate.isFinishing)
            assertTrue(navigate.texts.toString(), misconfigured in navigate.texts)
            assertNull(nextScreen())
        }

        // Without an article id, the article screen is refused even while docs are enabled.
        assertMisconfigured(BeaconScreens.ARTICLE_SCREEN)
        // Each override switches off one feature before the screens that depend on it are checked.
        // Turning messaging off refuses both the contact form and the previous messages list.
        Beacon.setOverrideChatEnabled(false)
        assertMisconfigured(BeaconScreens.CHAT)
        Beacon.setOverrideDocsEnabled(false)
        assertMisconfigured(BeaconScreens.ARTICLE_SCREEN, "a1002")
        Beacon.setOverrideMessagingEnabled(false)
        assertMisconfigured(BeaconScreens.CONTACT_FORM_SCREEN)
        assertMisconfigured(BeaconScreens.PREVIOUS_MESSAGES)
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryGoesOn() {
        // Failing the beacon's config path makes the load fail, so the server error view shows and
        // nothing is started.
        server.failPath("/v1/${server.beaconId}", 500)
        val navigate = open(BeaconScreens.DEFAULT)
        assertTrue(navigate.texts.toString(), app.getString(R.string.hs_beacon_error_server) in navigate.texts)
        assertNull(nextScreen())

        server.clearFailures()
        // Retry runs after the failures are cleared, so the load succeeds and the default screen
        // opens as home.
        navigate.findViewById<android.view.View>(R.id.beaconErrorActionButton).performClick()
        val home = startNextScreen()
        assertTrue(home is HomeActivity && navigate.isFinishing)
        waitUntil { !isLoading(home.window.decorView) }
    }

    @Test
    fun theLifecycleHandlerHearsWhenTheWidgetOpensAndCloses() {
        val heard = mutableListOf<String>()
        app.registerActivityLifecycleCallbacks(BeaconEventLifecycleHandler(
            BeaconOnOpenedListener { heard += "opened" },
            BeaconOnClosedListener { heard += "closed" }
        ))

        BeaconActivity.open(app, BeaconScreens.DEFAULT, emptyList())
        // Creating the routing screen from the entry point's intent is enough to report the widget
        // as opened.
        val navigate = Robolectric.buildActivity(CustomNavigateActivity::class.java, nextScreen()).setup()
        assertEquals(listOf("opened"), heard)
        waitUntil { navigate.get().isFinishing }
        // The routing screen is destroyed only after home is set up, so moving between widget
        // screens is not heard as a close.
        val home = Robolectric.buildActivity(HomeActivity::class.java, nextScreen()).setup()
        navigate.pause().stop().destroy()
        // The configuration change recreates the home screen, which must report neither a close
        // nor a second open.
        home.configurationChange(Configuration(app.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        assertEquals(listOf("opened"), heard)

        home.pause().stop().destroy()
        // Destroying the last widget screen is what reports the close.
        assertEquals(listOf("opened", "closed"), heard)
    }

    companion object {
        @ClassRule
        @JvmField
        val stub = StubServerRule()
        private val server get() = stub.server
    }
}
