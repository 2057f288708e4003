/*
 * Sealed view states for the ask flow, where each answered state bundles the original Ask, its
 * matching Results variant and a FocusMode, keeping prompt data beside the answer.
 */
package app.ui.state

import app.chat.contract.ViewState
import com.melvinia.beacon.internal.ui.model.ArticleUI
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.internal.ui.model.SearchResult
import com.melvinia.beacon.model.FocusMode

internal sealed class AskState : ViewState {
    object Idle : AskState()

    data class Ask(
        val hasPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val agents: List<BeaconAgent>
    ) : AskState()

    object Empty : AskState()

    /**
     * Each Answered variant types its answer to the matching Results subclass, so suggestions and
     * search results cannot be paired wrongly.
     */
    sealed class Answered : AskState() {
        data class WithSuggestions(
            val ask: Ask,
            val answer: Results.WithSuggestions,
            val focusMode: FocusMode
        ) : Answered()

        data class WithSearch(
            val ask: Ask,
            val answer: Results.WithSearch,
            val focusMode: FocusMode
        ) : Answered()
    }

    /**
     * Results extend AskState themselves, so they can also be emitted alone, without an Ask or
     * FocusMode.
     */
    sealed class Results : AskState() {
        data class WithSuggestions(val suggestions: List<ArticleUI>) : Results()
        data class WithSearch(val searchResult: SearchResult) : Results()
    }
}
