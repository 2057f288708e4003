package com.melvinia.beacon.internal.ui.domain.conversations

import app.chat.contract.Action

internal sealed class ConversationsAction : Action {
    /**
     * Loads the first page of the user's conversations, or asks for an email when there is none.
     */
    object Load : ConversationsAction()

    data class LoadMore(val page: Int) : ConversationsAction()
}
