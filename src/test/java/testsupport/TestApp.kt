package testsupport

import android.app.Application
import androidx.core.content.FileProvider
import app.di.KoinConfig
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconInitProvider
import com.melvinia.beacon.internal.chat.data.local.db.ChatDatabase

/**
 * Every test starts like a fresh app process. Robolectric keeps static state between tests and
 * installs no content providers, so this drops the library's process-wide singletons and then
 * runs its init provider, as the platform does when the process starts.
 */
open class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        KoinConfig.starter.getApplication()?.close()
        clearStatic(KoinConfig.KoinStarter::class.java, "application")
        clearStatic(Beacon::class.java, "datastore")
        clearStatic(Beacon::class.java, "repository")
        clearStatic(ChatDatabase::class.java, "instance")
        // FileProvider keeps each authority's roots, and every test has another data folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        BeaconInitProvider().attachInfo(this, null)
    }

    private fun clearStatic(type: Class<*>, field: String) =
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
}
