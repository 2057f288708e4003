/*
 * Holds a push token string with its platform, defaulting to android.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconPushToken(val token: String, val platform: String = "android")
