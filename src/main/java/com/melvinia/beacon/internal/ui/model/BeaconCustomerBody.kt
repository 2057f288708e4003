package com.melvinia.beacon.internal.ui.model

/**
 * The user's details sent when the customer is identified.
 */
internal data class BeaconCustomerBody(
    val name: String,
    val company: String,
    val jobTitle: String,
    val avatar: String,
    val attributes: Map<String, String>
)

internal data class BeaconCustomerStatusApi(val status: BeaconCustomerStatus = BeaconCustomerStatus.UPDATED)

/**
 * What the server did with the identified customer.
 */
internal enum class BeaconCustomerStatus {
    CREATED,
    UPDATED
}
