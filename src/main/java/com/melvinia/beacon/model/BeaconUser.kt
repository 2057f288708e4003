package com.melvinia.beacon.model

/**
 * The identified user as sent to the customers endpoint.
 */
data class BeaconUser(
    val name: String,
    val company: String,
    val jobTitle: String,
    val avatar: String,
    val attributes: Map<String, String>
)
