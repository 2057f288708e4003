package com.melvinia.beacon.internal.core.model

/**
 * The docs suggestions: each item is of type "article" or "link".
 */
internal data class BeaconArticlesSuggestionsApi(val items: List<Item> = emptyList()) {

    data class Item(
        val type: String = "",
        val suggestion: ApiSuggestion = ApiSuggestion()
    )
}
