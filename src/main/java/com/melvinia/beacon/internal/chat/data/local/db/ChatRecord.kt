package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.Embedded

/**
 * The stored chat with the number of events that still wait to go to the server.
 */
internal data class ChatRecord(
    @Embedded
    val chat: ChatEnvelopeDB,
    val unsentEvents: Int
) {
    fun hasUnsentEvents(): Boolean = unsentEvents > 0
}
