/*
 * Counts live BeaconBaseActivity instances through the Application callbacks. The opened listener
 * fires when the count goes from 0 to 1, and the closed listener fires when it returns to 0. A
 * recreating flag set on destroy carries over to the next create, so a configuration change
 * triggers neither listener.
 */
package com.melvinia.beacon.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity

/**
 * Register on the Application to hear when the widget opens and closes. Screens recreated for a
 * configuration change do not count as closing and opening again.
 */
class BeaconEventLifecycleHandler(
    private val openedListener: BeaconOnOpenedListener,
    private val closedListener: BeaconOnClosedListener
) : Application.ActivityLifecycleCallbacks {

    private var openScreens = 0
    private var recreating = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity !is BeaconBaseActivity) return
        openScreens++
        if (openScreens == 1 && !recreating) openedListener.onOpened()
        // Cleared after every Beacon screen creation, so only the create that follows a
        // configuration-change destroy is suppressed.
        recreating = false
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity !is BeaconBaseActivity) return
        openScreens--
        recreating = activity.isChangingConfigurations
        if (openScreens == 0 && !recreating) closedListener.onClosed()
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
