package com.melvinia.beacon.model

/**
 * Values shown in the contact form when it opens. Custom field values are keyed by field id.
 * The same shape holds the saved draft of the form.
 */
data class PreFilledForm @JvmOverloads constructor(
    val name: String = "",
    val subject: String = "",
    val message: String = "",
    val customFieldValues: Map<Int, String> = emptyMap(),
    val email: String = ""
)
