/*
 * Robolectric tests that call MelviniaBridge's InitBeacon and OpenBeacon against the server of
 * StubServerRule, then walk the screens the library starts and check what they show and what the
 * server recorded for the identified customer.
 */
package quarorio.`fun`.melvinia

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity
import com.melvinia.beacon.internal.ui.domain.navigate.CustomNavigateActivity
import com.melvinia.beacon.ui.BeaconActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.isLoading
import testsupport.startNextScreen
import testsupport.texts
import testsupport.waitUntil
import testsupport.StubServerRule

@RunWith(RobolectricTestRunner::class)
class MelviniaBridgeTest {

    @Test
    fun initThenOpenShowsTheBeaconFromTheServer() {
        val app = RuntimeEnvironment.getApplication()
        MelviniaBridge().InitBeacon(app, server.beaconId, "player-7")
        assertEquals(server.beaconId, Beacon.beaconId())
        Beacon.identify("player7@example.com", "sig-7")

        MelviniaBridge().OpenBeacon(app)

        assertTrue(startNextScreen() is CustomNavigateActivity)
        val home = startNextScreen()
        assertTrue(home is HomeActivity)
        // The library loads over the network off the main thread; waitUntil idles the main looper
        // until no progress bar is shown, so the texts read next are the loaded ones.
        waitUntil { !isLoading(home.window.decorView) }
        assertTrue(home.texts.toString(), "Reset your password" in home.texts)
        // the player_id attribute went with the identified customer; the signature survived the hop
        val customer = server.customers().single { it.email == "player7@example.com" }
        // The profile is the last identify body the server got; equality with a one-entry map
        // means only player_id was sent as an attribute.
        assertEquals(mapOf("player_id" to "player-7"), customer.profile!!["attributes"])
        assertEquals("sig-7", home.intent.getStringExtra(BeaconActivity.KEY_SIGNATURE))
        assertEquals("sig-7", Beacon.signature())
    }

    @Test
    fun initWithThirtyAttributesStoredReplacesThePlayerIdButRefusesANewKey() {
        val app = RuntimeEnvironment.getApplication()
        MelviniaBridge().InitBeacon(app, server.beaconId, "player-1")
        (1..29).forEach { assertTrue(Beacon.addAttributeWithKey("key$it", "v")) }
        // player_id plus key1..key29 make 30 attributes; this second init still replaces
        // player_id's value, while key30 would be a 31st key and is refused.
        MelviniaBridge().InitBeacon(app, server.beaconId, "player-2")
        assertFalse(Beacon.addAttributeWithKey("key30", "v"))
        Beacon.identify("thirty@example.com")

        MelviniaBridge().OpenBeacon(app)
        startNextScreen()
        val home = startNextScreen()
        waitUntil { !isLoading(home.window.decorView) }
        val attributes = server.customers().single { it.email == "thirty@example.com" }.profile!!["attributes"]
        assertEquals((1..29).associate { "key$it" to "v" } + ("player_id" to "player-2"), attributes)
    }

    companion object {
        @ClassRule
        @JvmField
        val stub = StubServerRule()
        private val server get() = stub.server
    }
}
