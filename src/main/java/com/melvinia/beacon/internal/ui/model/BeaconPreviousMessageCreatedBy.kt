package com.melvinia.beacon.internal.ui.model

/**
 * Author of a thread. type is "self" or "customer" for the user of this app and "user" for an
 * agent.
 */
internal data class BeaconPreviousMessageCreatedBy(
    val type: String = "",
    val name: String? = null,
    val initials: String? = null,
    val image: String? = null
) {
    fun isSelf(): Boolean = type == SELF || type == CUSTOMER

    companion object {
        private const val SELF = "self"
        private const val CUSTOMER = "customer"
    }
}
