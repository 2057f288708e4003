/*
 * Models the chat's phase as a sealed hierarchy; ChatUpdate cases embed the Initial and Started
 * instances as their fields payload.
 */
package app.chat.state

import com.melvinia.beacon.internal.chat.common.ChatState.ChatStateReason
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.ui.model.BeaconAgent

internal sealed class ChatState {
    object Idle : ChatState()

    data class Initial(val agents: List<BeaconAgent>) : ChatState()

    data class Started(val attachmentsEnabled: Boolean, val assignedAgent: AuthorUi) :
        ChatState()


    /**
     * ChatStateReason comes from the imported library ChatState, not from this sealed class.
     */
    data class Finished(val reason: ChatStateReason) : ChatState()
}
