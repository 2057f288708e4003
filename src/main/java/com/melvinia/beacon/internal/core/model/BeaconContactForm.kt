package com.melvinia.beacon.internal.core.model

/**
 * Which parts of the contact form the beacon shows.
 */
data class BeaconContactForm(
    val showName: Boolean = false,
    val showSubject: Boolean = false,
    val allowAttachments: Boolean = false,
    val customFieldsEnabled: Boolean = false
)
