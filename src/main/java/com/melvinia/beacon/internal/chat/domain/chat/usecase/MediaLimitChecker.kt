package com.melvinia.beacon.internal.chat.domain.chat.usecase

import app.chat.state.ChatEffects
import app.chat.contract.ViewEvent
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi

internal class MediaLimitChecker {
    // Counts media items that were received or sent and did not come from link unfurling.
    private fun countMediaAttachments(items: List<ChatItemUi>): Int =
        items
            .filterIsInstance<ChatMediaUi>()
            .filter {
                (it.status == ChatEventStatus.received || it.status == ChatEventStatus.sent) && !it.isFromUnfurling
            }.size

    /**
     * Returns [ChatEffects.Cleared] once the media limit is reached; otherwise returns the result of [onAllowed].
     */
    suspend fun checkMediaLimit(
        items: List<ChatItemUi>,
        onAllowed: suspend () -> ViewEvent
    ): ViewEvent {
        val mediaCount = countMediaAttachments(items)

        // The check is inclusive: at 20 counted items the result is Cleared and onAllowed never
        // runs, so none of its side effects happen.
        return if (mediaCount >= MAX_CHAT_MEDIA_COUNT) {
            ChatEffects.Cleared
        } else {
            onAllowed()
        }
    }

    companion object {
        /**
         * Pending, failed or unfurled media never count toward this cap.
         */
        private const val MAX_CHAT_MEDIA_COUNT = 20
    }
}
