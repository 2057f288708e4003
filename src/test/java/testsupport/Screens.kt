package testsupport

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the main looper while the library's network calls run on their own threads.
 */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/**
 * Waits for the next screen the app starts, and creates, starts and resumes it.
 */
fun startNextScreen(): Activity = startNextController().get()

/** As [startNextScreen], but returns the controller, to pause, recreate or destroy the screen. */
fun startNextController(): ActivityController<Activity> {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var intent = app.nextStartedActivity
    waitUntil { intent != null || app.nextStartedActivity.also { intent = it } != null }
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent!!.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup()
}

/** True while a progress indicator shows anywhere under the view. */
fun isLoading(view: View): Boolean = view.isShown &&
    (view is ProgressBar || (view is ViewGroup && (0 until view.childCount).any { isLoading(view.getChildAt(it)) }))

/** The texts the user sees under the view, in layout order. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString().trim()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

val Activity.texts: List<String> get() = visibleTexts(window.decorView)
