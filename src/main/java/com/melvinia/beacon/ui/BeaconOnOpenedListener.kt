package com.melvinia.beacon.ui

/**
 * Called when the first of the widget's screens opens.
 */
fun interface BeaconOnOpenedListener {
    fun onOpened()
}
