/*
 * Ends the chat locally first, tagging the end reason by whether an agent is assigned, then asks
 * the API to leave the chat. Any API failure is only logged, so local state stays ended even when
 * the server call fails.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecase

import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.common.ChatState
import com.melvinia.beacon.internal.chat.common.ChatState.ChatStateReason
import timber.log.Timber

internal class EndChatUseCase(
    private val chatState: ChatState,
    private val chatApiClient: ChatDataSource
) {
    fun endChatType(): ChatStateReason {
        return if (chatState.isAssigned()) {
            ChatStateReason.USER_END_CHAT
        } else {
            ChatStateReason.USER_END_CHAT_UNASSIGNED
        }
    }

    suspend fun endChat() {
        // endChatType() is evaluated as the argument, so the reason reflects the assignment before
        // endChat changes any state.
        chatState.endChat(endChatType())
        try {
            chatApiClient.leaveChat()
        } catch (t: Throwable) {
            Timber.i("Ignoring error ending chat via API : ${t.message}")
        }
    }
}
