package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.ui.extensions.initials

/**
 * The author of a chat row as the list shows it.
 */
data class AuthorUi(
    val id: Long,
    val name: String?,
    val initials: String?,
    val photo: String?,
    val isCustomer: Boolean
) {
    /**
     * The stored initials, else those of the name.
     */
    fun initialsForDisplay(): String =
        initials.takeUnless { it.isNullOrBlank() } ?: name.orEmpty().initials()
}

/**
 * One row of the chat list. id is the row's own id: an event id, or the attachment or preview id
 * for rows made from one part of an event.
 */
open class ChatItemUi(
    eventId: String,
    eventType: ChatEventType,
    val status: ChatEventStatus,
    authorUi: AuthorUi,
    isPreviousEventFromSameAuthor: Boolean,
    isNextEventFromSameAuthor: Boolean
) {
    val id: String = eventId
    val type: ChatEventType = eventType
    val author: AuthorUi = authorUi
    val isPreviousMessageFromSameAuthor: Boolean = isPreviousEventFromSameAuthor
    val isNextMessageFromSameAuthor: Boolean = isNextEventFromSameAuthor

    /**
     * Subclasses are data classes, so equality covers all of their fields.
     */
    open fun areContentsTheSame(other: ChatItemUi): Boolean = this == other
}

/**
 * A text row: a message, a help-bot line item or the typing bubble.
 */
data class ChatEventUi(
    val chatEventId: String,
    val chatEventType: ChatEventType,
    val chatEventStatus: ChatEventStatus,
    val chatEventAuthorUi: AuthorUi,
    val body: String,
    val eventIsPreviousMessageFromSameAuthor: Boolean = false,
    val eventIsNextMessageFromSameAuthor: Boolean = false
) : ChatItemUi(
    eventId = chatEventId,
    eventType = chatEventType,
    status = chatEventStatus,
    authorUi = chatEventAuthorUi,
    isPreviousEventFromSameAuthor = eventIsPreviousMessageFromSameAuthor,
    isNextEventFromSameAuthor = eventIsNextMessageFromSameAuthor
)

/**
 * A link preview row.
 */
data class ChatUnfurledMediaUi(
    val unfurledId: String,
    val eventId: String,
    val unfurledStatus: ChatEventStatus,
    val unfurledAuthorUi: AuthorUi,
    val url: String,
    val title: CharSequence?,
    val description: CharSequence?,
    val unfurledIsPreviousMessageFromSameAuthor: Boolean = false,
    val unfurledIsNextMessageFromSameAuthor: Boolean = false
) : ChatItemUi(
    eventId = unfurledId,
    eventType = ChatEventType.unfurledMedia,
    status = unfurledStatus,
    authorUi = unfurledAuthorUi,
    isPreviousEventFromSameAuthor = unfurledIsPreviousMessageFromSameAuthor,
    isNextEventFromSameAuthor = unfurledIsNextMessageFromSameAuthor
)
