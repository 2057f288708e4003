package com.melvinia.beacon.internal.core.model

/**
 * The value entered for one contact-form custom field, sent with a new conversation.
 */
internal data class BeaconCustomFieldValue(val id: Int, val value: String)
