package example

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import com.melvinia.beacon.BeaconInitProvider
import java.io.File
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import quarorio.`fun`.melvinia.MelviniaBridge
import testsupport.StubServerRule
import testsupport.isLoading
import testsupport.startNextScreen
import testsupport.texts
import testsupport.waitUntil

/**
 * The host app's part and no more: its Application inits the widget through the bridge.
 */
open class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        MelviniaBridge().InitBeacon(this, BEACON_ID, "player-1")
    }

    companion object {
        /** The beacon of stubs/data/beacon-stub.json. */
        const val BEACON_ID = "7d3f2a9c-51e4-4c8b-a0d6-3e9b1f42c8a7"
    }
}

/**
 * Robolectric installs no content providers: this runs the library's init provider before the
 * host's onCreate, as the platform does when the process starts.
 */
class RobolectricHostApp : HostApp() {
    override fun onCreate() {
        BeaconInitProvider().attachInfo(this, null)
        super.onCreate()
    }
}

/**
 * The start: runs the host app under Robolectric with the stand-in servers of stubs/ and the
 * beacon.server.url setting pointed at them, opens the widget, prints what the first screen shows
 * and saves a screenshot of it to target/start-screen.png.
 * Run with: mvn -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RobolectricHostApp::class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostAppExample {

    @Test
    fun openBeacon() {
        MelviniaBridge().OpenBeacon(RuntimeEnvironment.getApplication())
        // the navigate screen loads the beacon and hands over to the first screen
        val navigate = startNextScreen()
        val screen = startNextScreen()
        waitUntil { !isLoading(screen.window.decorView) }

        println("Opened ${navigate.javaClass.simpleName}, then ${screen.javaClass.simpleName}, which shows:")
        screen.texts.forEach { println("  $it") }
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // a drawing by hand never advances the lists' fade-in animations: show them finished
        endAnimations(root)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun endAnimations(view: View) {
        view.clearAnimation()
        (view as? ViewGroup)?.let { group ->
            group.layoutAnimation = null
            (0 until group.childCount).forEach { endAnimations(group.getChildAt(it)) }
        }
    }

    companion object {
        @ClassRule
        @JvmField
        val stub = StubServerRule()
    }
}
