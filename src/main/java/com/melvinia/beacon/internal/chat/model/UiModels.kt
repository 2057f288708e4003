/*
 * Turns stored events into UI items in input order, handing the mapper each event together with
 * its previous and next neighbours.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.data.local.db.EventDao.EventFull

internal fun convertToChatEventUis(
    events: List<EventFull>,
    mapper: Mapper
): List<ChatItemUi> {
    val chatEventUis = mutableListOf<ChatItemUi>()

    // Empty input returns an empty list.
    if (events.isNotEmpty()) {
        events.withIndex().forEach { (index, currentEvent) ->
            val previousEvent: EventFull? = when (index) {
                0 -> null
                else -> events[index - 1]
            }

            val nextEvent: EventFull? = when (index + 1 < events.size) {
                true -> events[index + 1]
                else -> null
            }

            chatEventUis += mapper.mapToUi(
                previousEvent = previousEvent,
                nextEvent = nextEvent,
                currentEvent = currentEvent
            )
        }
    }

    return chatEventUis
}
