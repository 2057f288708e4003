/*
 * States a conversation screen receives: the conversation preview loaded, a further page of its
 * threads with a flag for more, or a failed load.
 */
package app.ui.state

import app.chat.contract.ViewState
import com.melvinia.beacon.internal.ui.model.BeaconConversationUI
import com.melvinia.beacon.internal.ui.model.BeaconThreadUI

internal sealed class ConversationState : ViewState {
    data class Loaded(val conversationPreview: BeaconConversationUI) : ConversationState()

    data class MoreLoaded(
        val threads: List<BeaconThreadUI>,
        val hasMoreThreads: Boolean
    ) : ConversationState()

    /**
     * LoadFailed extends ErrorState, not ConversationState, so a when over ConversationState
     * subtypes does not cover it.
     */
    class LoadFailed(error: Throwable) : ViewState.ErrorState(error)
}
