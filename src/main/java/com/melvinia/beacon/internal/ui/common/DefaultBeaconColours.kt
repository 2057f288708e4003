/*
 * Derives the toolbar text and status bar colours from a single primary colour. Setting
 * primaryColor recomputes both others, and their setters are private, so all three stay
 * consistent. The init block takes the colour from the datastore config when it is valid and
 * otherwise from the default resource.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.ui.extensions.isLuminanceMoreThanVisualThreshold
import com.melvinia.beacon.internal.ui.extensions.parseColor
import com.melvinia.beacon.ui.R

internal class DefaultBeaconColours(
    context: Context,
    datastore: BeaconDatastore
) : BeaconColours {

    override var primaryColor: Int = 0
        set(colour) {
            field = colour
            statusBarColour = darkenColour(colour)
            toolbarTextColour = pickTextColour(colour)
        }

    override var toolbarTextColour: Int = 0
        private set

    override var statusBarColour: Int = 0
        private set

    /**
     * Both text colours must stay above init, because initialisers run in declaration order and
     * init reaches pickTextColour through the primaryColor setter.
     */
    private val darkTextColour =
        ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_dark)

    private val lightTextColour =
        ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_light)

    init {
        val data = datastore.configWithOverrides
        if (data.isValid()) {
            primaryColor = data.display.color.parseColor()
        } else {
            primaryColor = ContextCompat.getColor(context, R.color.hs_beacon_default_color_primary)
        }
    }

    /**
     * A light primary gets dark text, and a dark primary gets light text.
     */
    private fun pickTextColour(@ColorInt colour: Int): Int {
        return if (colour.isLuminanceMoreThanVisualThreshold()) {
            darkTextColour
        } else {
            lightTextColour
        }
    }

    /**
     * Each RGB channel drops by 30, clamped at 0, and alpha is kept: opaque rgb(100, 20, 200)
     * becomes rgb(70, 0, 170).
     */
    private fun darkenColour(@ColorInt intColor: Int): Int {
        val red = Color.red(intColor)
        val green = Color.green(intColor)
        val blue = Color.blue(intColor)
        val alpha = Color.alpha(intColor)

        var darkenedRed = red - 30
        var darkenedGreen = green - 30
        var darkenedBlue = blue - 30

        if (darkenedRed < 0) darkenedRed = 0
        if (darkenedGreen < 0) darkenedGreen = 0
        if (darkenedBlue < 0) darkenedBlue = 0

        return Color.argb(alpha, darkenedRed, darkenedGreen, darkenedBlue)
    }

}
