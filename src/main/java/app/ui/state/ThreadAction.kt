package app.ui.state

import app.chat.contract.Action

internal sealed class ThreadAction : Action {
    /**
     * Loads the conversation with its first page of threads.
     */
    data class Load(val conversationId: String) : ThreadAction()

    /**
     * Loads the given page of the conversation's threads.
     */
    data class ThreadClicked(val conversationId: String, val page: Int) : ThreadAction()
}
