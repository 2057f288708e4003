/*
 * Opens links in a Custom Tab whose toolbar uses the Beacon primary colour. The builder is created
 * once, so that colour is read at construction, and each openUrl call builds a fresh intent from
 * it.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabsIntent

internal class CustomTabsLauncher (
    private val context: Context,
    beaconColours: BeaconColours
) {

    private val builder = CustomTabsIntent.Builder()
        .setToolbarColor(beaconColours.primaryColor)

    fun openUrl(linkUri: String) {
        val customTabsIntent = builder.build()
        customTabsIntent.intent.apply {
            // This assignment replaces any existing flags; NEW_TASK lets the launch work from a
            // context that is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // EXTRA_REFERRER needs API 22 and tells the browser which app package opened the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            customTabsIntent.intent.putExtra(
                Intent.EXTRA_REFERRER,
                Uri.parse("android-app://" + context.packageName)
            )
        }
        customTabsIntent.launchUrl(context, Uri.parse(linkUri))
    }

}
