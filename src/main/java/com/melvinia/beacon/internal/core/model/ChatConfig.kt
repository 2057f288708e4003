/*
 * Holds chat feature switches; every flag defaults to false when omitted.
 */
package com.melvinia.beacon.internal.core.model

data class ChatConfig(
    val customFieldsEnabled: Boolean = false,
    val emailTranscriptEnabled: Boolean = false,
    val ratingsEnabled: Boolean = false,
    val requireEmail: Boolean = false
)
