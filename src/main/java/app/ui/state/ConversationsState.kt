/*
 * Sealed view states for a paged conversation list: five states without data, a first page, and
 * appended pages, each page flagging whether more exist.
 */
package app.ui.state

import app.chat.contract.ViewState
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview

internal sealed class ConversationsState : ViewState {
    object Idle : ConversationsState()
    object Loading : ConversationsState()
    object Empty : ConversationsState()
    object Error : ConversationsState()
    object InvalidEmail : ConversationsState()

    /**
     * Shares its fields with MoreConversations but stays a distinct type, so a when over the state
     * can tell a first page from an appended one.
     */
    data class Conversations(
        val convos: List<BeaconConversationPreview>,
        val hasMorePages: Boolean
    ) : ConversationsState()

    // Additional conversations
    data class MoreConversations(
        val convos: List<BeaconConversationPreview>,
        val hasMorePages: Boolean
    ) : ConversationsState()
}
