package com.melvinia.beacon.internal.core.model

/**
 * How requests identify the user: basic sends the device id, secure sends the signature.
 * The constants are the JSON values.
 */
@Suppress("EnumEntryName")
enum class BeaconAuthType {
    basic,
    secure
}
