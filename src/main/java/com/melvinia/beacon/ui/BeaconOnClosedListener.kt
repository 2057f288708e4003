package com.melvinia.beacon.ui

/**
 * Called when the last of the widget's screens closes.
 */
fun interface BeaconOnClosedListener {
    fun onClosed()
}
