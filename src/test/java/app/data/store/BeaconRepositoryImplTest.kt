/*
 * Checks how long the app's BeaconRepository caches: after one fetch each, config is served from
 * cache for 60 seconds and agents for 180, and then they go back to the server. Both server paths
 * are set to fail after the first fetches. So an answer that succeeds shows a cache hit, and an
 * HttpException shows a network call. Robolectric's clock is moved forward to step through the
 * windows.
 */
package app.data.store

import app.di.KoinConfig
import com.melvinia.beacon.Beacon
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import retrofit2.HttpException
import testsupport.StubServerRule

/**
 * The repository times its caches with threetenbp's LocalDateTime.now(); instrumenting threetenbp
 * lets the test move that clock with Robolectric's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["org.threeten.bp"])
class BeaconRepositoryImplTest {

    private fun later(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))

    @Test
    fun configIsFetchedAtMostOnceAMinuteAndAgentsOnceInThreeMinutes() = runBlocking<Unit> {
        Beacon.Builder().withBeaconId(server.beaconId).build()
        // The repository comes from the Koin graph that build() starts.
        val repository = KoinConfig.starter.getApplication()!!.koin.get<BeaconRepository>()
        repository.fetchConfig()
        repository.fetchAgents()
        // One pattern matches both the config path and its /agents path, so both network calls
        // fail from here on.
        server.failPath("/v1/${server.beaconId}(/agents)?", 500)

        later(60)
        assertEquals(server.beaconId, repository.fetchConfig().id)
        assertEquals(3, repository.fetchAgents().size)

        // At 61 seconds the config cache is past its window, so fetchConfig calls the failing
        // server.
        later(1)
        assertThrows(HttpException::class.java) { runBlocking { repository.fetchConfig() } }
        // 60 + 1 + 119 = 180 seconds in all, still inside the agents window; one more second (line
        // below) takes it past.
        later(119)
        assertEquals(3, repository.fetchAgents().size)
        later(1)
        assertThrows(HttpException::class.java) { runBlocking { repository.fetchAgents() } }
    }

    companion object {
        @ClassRule
        @JvmField
        val stub = StubServerRule()
        private val server get() = stub.server
    }
}
