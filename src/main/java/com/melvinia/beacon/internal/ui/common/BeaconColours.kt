package com.melvinia.beacon.internal.ui.common

/**
 * The colours the screens are painted with, all derived from the beacon's primary colour.
 */
interface BeaconColours {
    var primaryColor: Int
    val toolbarTextColour: Int
    val statusBarColour: Int

    /**
     * Background of the coloured areas (app bar, buttons, tints): the primary colour.
     */
    val backgroundColour: Int get() = primaryColor

    val beaconColour: Int get() = primaryColor

    /**
     * Text and icons drawn on the coloured areas: the toolbar text colour.
     */
    val textColour: Int get() = toolbarTextColour

    /**
     * Used instead of the primary colour where that is too light to see on a light background.
     */
    val alternateColour: Int get() = toolbarTextColour
}
