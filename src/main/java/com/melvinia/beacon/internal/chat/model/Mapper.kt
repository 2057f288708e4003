/*
 * Converts chat data between three forms and keeps no state of its own. Server JSON becomes
 * database rows. Stored events, joined with their author, attachments and previews, become list
 * rows. Stored events also become JSON again for upload. List rows need the neighbouring events so
 * that runs by one author can be grouped. Dates travel as ISO-8601 text and are parsed into
 * OffsetDateTime, and a missing creation date is taken as now.
 */
package com.melvinia.beacon.internal.chat.model

import com.melvinia.beacon.internal.chat.data.local.db.AttachmentDB
import com.melvinia.beacon.internal.chat.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.chat.data.local.db.EventDao.EventFull
import com.melvinia.beacon.internal.chat.data.local.db.UnfurledMediaEntity
import com.melvinia.beacon.internal.chat.data.local.db.UserEntity
import com.melvinia.beacon.internal.chat.data.local.db.UserPresets
import com.melvinia.beacon.internal.chat.extensions.nowUTC
import com.melvinia.beacon.internal.ui.extensions.isImage
import org.threeten.bp.OffsetDateTime

/**
 * Converts chat data between its API (…Api), database (…DB, …Entity) and list (…Ui) forms.
 */
internal class Mapper {

    /**
     * isCustomer is true only for the customer type; agents, the system and unknown authors all
     * count as not the customer.
     */
    fun mapToUi(user: UserEntity): AuthorUi =
        AuthorUi(
            id = user.id,
            name = user.displayName,
            initials = user.initials,
            photo = user.photo,
            isCustomer = user.type == AuthorType.customer
        )

    /**
     * One event can give several rows: its text, then one row per attachment and per link preview.
     * An event without text, attachments or previews (the typing bubble) still gets its text row.
     * Rows are grouped with a neighbour by the author only. An event without an author is shown
     * as the help bot's.
     */
    fun mapToUi(
        previousEvent: EventFull?,
        nextEvent: EventFull?,
        currentEvent: EventFull
    ): List<ChatItemUi> {
        val event = currentEvent.event
        val author = mapToUi(currentEvent.author ?: UserPresets.createHelpBotUser())
        // The author id is never null, so a missing neighbour, or a neighbour without an author,
        // compares false. Example: previous author 7 and current author 7 give true. Two events in
        // a row without an author both fall back to the help bot but are not grouped, because the
        // previous event's author is null.
        val isPreviousFromSameAuthor = previousEvent?.author?.id == author.id
        val isNextFromSameAuthor = nextEvent?.author?.id == author.id
        // Parts are attachments or previews, and they decide below whether an empty body still
        // needs its own text row.
        val hasParts = currentEvent.attachments.isNotEmpty() || currentEvent.unfurledMedia.isNotEmpty()

        val items = mutableListOf<ChatItemUi>()
        // Traced cases: body "Hi" with one attachment gives a text row and a media row; an empty
        // body with one attachment gives only the media row; an empty body with no parts gives one
        // text row with an empty body. An attachment event never gets a text row, so one with no
        // attachments gives no text or media rows.
        if (event.type != ChatEventType.attachment && (!event.body.isNullOrEmpty() || !hasParts)) {
            items += ChatEventUi(
                chatEventId = event.id,
                chatEventType = event.type,
                chatEventStatus = event.status,
                chatEventAuthorUi = author,
                body = event.body.orEmpty(),
                eventIsPreviousMessageFromSameAuthor = isPreviousFromSameAuthor,
                eventIsNextMessageFromSameAuthor = isNextFromSameAuthor
            )
        }
        // mediaStatus is the event's upload state and is shared by all its rows; attachmentStatus
        // is the attachment's own download state. A missing name, url or mime becomes an empty
        // string, and a missing size becomes 0.
        currentEvent.attachments.forEach {
            items += ChatMediaUi(
                attachmentId = it.id,
                eventId = event.id,
                mediaStatus = event.status,
                attachmentAuthorUi = author,
                name = it.name.orEmpty(),
                url = it.url.orEmpty(),
                size = it.size ?: 0L,
                mime = it.mime.orEmpty(),
                thumbnail_url = it.thumbnailUrl,
                attachmentIsPreviousMessageFromSameAuthor = isPreviousFromSameAuthor,
                attachmentIsNextMessageFromSameAuthor = isNextFromSameAuthor,
                localUri = it.localUri,
                attachmentStatus = it.status,
                isFromUnfurling = false
            )
        }
        // Each preview becomes exactly one row, either an image row or a titled preview row, in
        // list order.
        currentEvent.unfurledMedia.forEach {
            items += mapToUi(it, event, author, isPreviousFromSameAuthor, isNextFromSameAuthor)
        }
        return items
    }

    /**
     * A preview of an image is shown as the image itself; any other preview as title and
     * description.
     */
    private fun mapToUi(
        unfurled: UnfurledMediaEntity,
        event: ChatEventDB,
        author: AuthorUi,
        isPreviousFromSameAuthor: Boolean,
        isNextFromSameAuthor: Boolean
    ): ChatItemUi =
        if (unfurled.mime.orEmpty().isImage()) {
            // The row id is derived from the preview itself, because previews carry no server id.
            // Without a title the url is shown as the name. The size is 0 because previews have
            // none, and isFromUnfurling marks the row as coming from a preview.
            ChatMediaUi(
                attachmentId = unfurled.hashCodeString(),
                eventId = event.id,
                mediaStatus = event.status,
                attachmentAuthorUi = author,
                name = unfurled.title ?: unfurled.url,
                url = unfurled.url,
                size = 0L,
                mime = unfurled.mime.orEmpty(),
                thumbnail_url = unfurled.thumbnailUrl,
                attachmentIsPreviousMessageFromSameAuthor = isPreviousFromSameAuthor,
                attachmentIsNextMessageFromSameAuthor = isNextFromSameAuthor,
                localUri = null,
                isFromUnfurling = true
            )
        } else {
            // Title and description may both be null, and no fallback text is given here.
            ChatUnfurledMediaUi(
                unfurledId = unfurled.hashCodeString(),
                eventId = event.id,
                unfurledStatus = event.status,
                unfurledAuthorUi = author,
                url = unfurled.url,
                title = unfurled.title,
                description = unfurled.description,
                unfurledIsPreviousMessageFromSameAuthor = isPreviousFromSameAuthor,
                unfurledIsNextMessageFromSameAuthor = isNextFromSameAuthor
            )
        }

    fun mapToApi(user: UserEntity): UserApi =
        UserApi(
            id = user.id,
            type = user.type,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo
        )

    /**
     * Attachments keep their local file, so a failed upload can be sent again.
     */
    fun mapToApi(event: EventFull): ChatEventApi =
        ChatEventApi(
            id = event.event.id,
            type = event.event.type,
            body = event.event.body.orEmpty(),
            author = event.author?.let(::mapToApi),
            attachments = event.attachments.map {
                // Every attachment gets a ThumbnailUrl wrapper, with a null url when none was
                // stored. Link previews are not copied back, so unfurledMedia stays null.
                // createdAt is written with OffsetDateTime.toString, as ISO-8601 text that
                // toOffsetDateTime below can parse again.
                ChatAttachment(
                    id = it.id,
                    name = it.name.orEmpty(),
                    url = it.url.orEmpty(),
                    size = it.size ?: 0L,
                    type = it.mime.orEmpty(),
                    thumbnailUrl = ThumbnailUrl(it.thumbnailUrl),
                    localUri = it.localUri
                )
            },
            createdAt = event.event.createdAt.toString()
        )

    /**
     * Events without a date from the server are dated now.
     */
    fun mapToDb(event: ChatEventApi, status: ChatEventStatus): ChatEventDB =
        ChatEventDB(
            id = event.id,
            body = event.body,
            createdAt = event.createdAt.toOffsetDateTime() ?: nowUTC(),
            status = status,
            type = event.type,
            authorId = event.author?.id
        )

    /**
     * Every attachment arriving this way is marked Finished. A local file is kept beside the
     * server url when the caller's attachment has one.
     */
    fun mapToDb(eventId: String, attachment: ChatAttachment): AttachmentDB =
        AttachmentDB(
            id = attachment.id,
            eventId = eventId,
            name = attachment.name,
            url = attachment.url,
            size = attachment.size,
            mime = attachment.type,
            thumbnailUrl = attachment.thumbnailUrl?.url,
            localUri = attachment.localUri,
            status = ChatAttachmentStatus.Finished
        )

    /**
     * mime is kept so that mapToUi can later show an image preview as media instead of a titled
     * link.
     */
    fun mapToDb(eventId: String, unfurledMedia: UnfurledMedia): UnfurledMediaEntity =
        UnfurledMediaEntity(
            eventId = eventId,
            url = unfurledMedia.url,
            type = unfurledMedia.type,
            title = unfurledMedia.title,
            description = unfurledMedia.description,
            thumbnailUrl = unfurledMedia.thumbnailUrl,
            mime = unfurledMedia.mime,
            html = unfurledMedia.html
        )

    /**
     * A user without an id cannot be stored.
     */
    fun mapToDb(user: UserApi): UserEntity =
        UserEntity(
            id = requireNotNull(user.id) { "User without an id" },
            type = user.type ?: AuthorType.unknown,
            displayName = user.displayName,
            initials = user.initials,
            photo = user.photo
        )

    /**
     * The agent is not part of the envelope; it is set when an agent joins.
     */
    fun mapToDb(chat: ChatEnvelopeApi): ChatEnvelopeDB =
        ChatEnvelopeDB(
            id = chat.id,
            customerId = requireNotNull(chat.customer.id) { "Chat without a customer id" },
            agentId = null,
            attachmentCount = chat.attachmentCount,
            messagesCount = chat.messagesCount,
            unreadMessages = chat.unreadMessages,
            createdAt = chat.createdAt.toOffsetDateTime() ?: nowUTC(),
            updatedAt = chat.updatedAt.toOffsetDateTime(),
            endedAt = chat.endedAt.toOffsetDateTime(),
            pusherPresence = chat.pusherPresence,
            pusherPrivate = chat.pusherPrivate,
            lastEventId = chat.lastEventId
        )

    /**
     * Null or empty text gives null, and callers then fall back to now or keep no date. Any other
     * text must be ISO-8601 with an offset, or OffsetDateTime.parse throws DateTimeParseException
     * out of the calling mapToDb.
     */
    private fun String?.toOffsetDateTime(): OffsetDateTime? =
        this?.takeIf { it.isNotEmpty() }?.let { OffsetDateTime.parse(it) }
}
