/*
 * Sealed hierarchy of three home-screen setups, so an exhaustive when covers each one;
 * suggestions, agents and message flags appear only in the variants that carry them.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.model.FocusMode

internal sealed class HomeConfig {

    data class AnswersOnly(
        val suggestions: List<ArticleUI>
    ) : HomeConfig()

    data class AskOnly(
        val hasPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val agents: List<BeaconAgent>
    ) : HomeConfig()

    /**
     * Only variant that also carries a FocusMode.
     */
    data class AskAnswers(
        val suggestions: List<ArticleUI>,
        val agents: List<BeaconAgent>,
        val hasPreviousMessages: Boolean,
        val chatAgentsAvailable: Boolean,
        val focusMode: FocusMode
    ) : HomeConfig()
}
