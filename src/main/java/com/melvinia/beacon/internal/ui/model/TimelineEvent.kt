/*
 * Records timeline events and maps them to TimelineEventApi for request bodies such as
 * BeaconConversationBody. Unless a timestamp is passed, each event takes an ISO-8601 UTC timestamp
 * from Instant.now() when it is constructed.
 */
package com.melvinia.beacon.internal.ui.model

import org.threeten.bp.Instant

/**
 * Something the user did before asking for help, sent with a new conversation or chat.
 */
internal sealed class TimelineEvent {

    abstract val timestamp: String

    data class Search(
        val query: String,
        override val timestamp: String = Instant.now().toString()
    ) : TimelineEvent()

    data class ChatStarted(
        val subject: String,
        override val timestamp: String = Instant.now().toString()
    ) : TimelineEvent()

    companion object {
        /**
         * The when needs no else because the class is sealed, so adding a subclass breaks
         * compilation until a branch is written for it. For example, Search("refund") maps to type
         * "search" with data {query=refund}.
         */
        fun convertTimelineEventListForApi(events: List<TimelineEvent>): List<TimelineEventApi> =
            events.map { event ->
                when (event) {
                    is Search -> TimelineEventApi(SEARCH_TYPE, event.timestamp, mapOf("query" to event.query))
                    is ChatStarted -> TimelineEventApi(CHAT_STARTED_TYPE, event.timestamp, mapOf("subject" to event.subject))
                }
            }

        private const val SEARCH_TYPE = "search"
        private const val CHAT_STARTED_TYPE = "chat-started"
    }
}

/**
 * API form of a timeline event.
 */
internal data class TimelineEventApi(
    val type: String,
    val timestamp: String,
    val data: Map<String, String>
)
