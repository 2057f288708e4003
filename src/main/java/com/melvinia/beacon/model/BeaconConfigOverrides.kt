package com.melvinia.beacon.model

/**
 * Display values that replace the ones from the beacon configuration. A null value keeps the
 * configured one.
 */
data class BeaconConfigOverrides @JvmOverloads constructor(
    val color: String? = null,
    val focusMode: FocusMode? = null
)
