/*
 * Tracks whether a ChatActivity is currently resumed, so the push handlers can decide whether to
 * notify. The constructor registers the instance for the application's activity lifecycle
 * callbacks. onActivityResumed sets the flag and onActivityPaused clears it, both only for
 * ChatActivity, and every other callback does nothing.
 */
package app.chat.notification2

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity

class ChatActivityMonitor(context: Context) : Application.ActivityLifecycleCallbacks {

    /**
     * Starts false: in a new process no ChatActivity has resumed yet, so pushes are notified.
     */
    private var inForeground: Boolean = false

    /**
     * Registering through the application context ties the callbacks to the whole process, and the
     * cast throws if that context is not an Application.
     */
    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    fun isInForeground() = inForeground

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity?) {
    }

    override fun onActivityResumed(activity: Activity?) {
        if (activity is ChatActivity) {
            inForeground = true
        }
    }

    override fun onActivityStopped(activity: Activity?) {

    }

    override fun onActivityPaused(activity: Activity?) {
        if (activity is ChatActivity) {
            inForeground = false
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity?) {

    }
}
