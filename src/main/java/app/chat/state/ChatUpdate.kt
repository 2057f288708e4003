/*
 * Defines the view states pushed to the chat screen, most pairing the current event list with the
 * matching ChatState phase.
 */
package app.chat.state

import app.chat.contract.ViewState
import com.melvinia.beacon.internal.chat.common.ChatState.ChatStateReason
import com.melvinia.beacon.internal.chat.model.ChatItemUi

internal sealed class ChatUpdate : ViewState {
    /**
     * Initial, Created and MissingEmail have identical fields, so consumers can tell them apart
     * only by subtype.
     */
    data class Initial(val events: List<ChatItemUi>, val fields: ChatState.Initial) : ChatUpdate()

    data class Created(val events: List<ChatItemUi>, val fields: ChatState.Initial) : ChatUpdate()

    data class MissingEmail(val events: List<ChatItemUi>, val fields: ChatState.Initial) : ChatUpdate()

    data class Started(val events: List<ChatItemUi>, val fields: ChatState.Started) : ChatUpdate()

    /**
     * Carries no event list, only the end reason and a transcript flag.
     */
    data class Finished(val reason: ChatStateReason, val emailTranscriptEnabled: Boolean) :
        ChatUpdate()

    // Extends the shared error state rather than ChatUpdate itself
    class Failed(error: Throwable) : ViewState.ErrorState(error)
}
