/*
 * Suggestion record; every field is nullable, id defaulting to null, others to empty.
 */
package com.melvinia.beacon.internal.core.model

internal data class ApiSuggestion(
    val id: String? = null,
    val name: String? = "",
    val url: String? = "",
    val preview: String? = "",
    val text: String? = ""
)
