package com.melvinia.beacon.ui

import android.content.Context
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.ui.domain.navigate.CustomNavigateActivity
import com.melvinia.beacon.model.BeaconScreens

/**
 * Public entry point that opens the widget. Not an Activity itself: it starts the navigate
 * screen, which loads the beacon and opens the requested screen.
 */
class BeaconActivity {

    companion object {
        const val KEY_SIGNATURE = "com.melvinia.beacon.KEY_SIGNATURE"
        const val BEACON_SCREEN_KEY = "com.melvinia.beacon.BEACON_SCREEN_KEY"

        /**
         * args are the screen's arguments, for ARTICLE_SCREEN the article id. The signature set by
         * Beacon.identify goes along; throws SDKInitException before Beacon is initialised.
         */
        @JvmStatic
        fun open(context: Context, screen: BeaconScreens, args: List<String>) {
            val selector = BeaconScreenSelector(screen, ArrayList(args))
            CustomNavigateActivity.start(context, Beacon.signature(), selector)
        }
    }
}
