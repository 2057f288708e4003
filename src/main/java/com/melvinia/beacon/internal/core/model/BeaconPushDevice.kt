package com.melvinia.beacon.internal.core.model

/**
 * Body that subscribes this device to a conversation's pushes.
 */
internal data class BeaconPushDevice(val deviceId: String)
