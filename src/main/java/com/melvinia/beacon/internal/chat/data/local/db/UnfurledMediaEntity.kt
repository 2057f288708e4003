/*
 * Defines a link preview row that belongs to one chat event. Room keys the row by its event and
 * URL, and deletes it when that event's row is deleted.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * The composite key allows one preview per URL for each event, so saving the same pair again
 * causes a conflict.
 */
@Entity(
    tableName = "UnfurledMedia",
    primaryKeys = [
        "event_id",
        "url"
    ],
    foreignKeys = arrayOf(
        ForeignKey(
            entity = ChatEventDB::class,
            parentColumns = ["id"],
            childColumns = ["event_id"],
            onDelete = ForeignKey.CASCADE
        )
    )
)
internal data class UnfurledMediaEntity(
    @ColumnInfo(name = "event_id", index = true) val eventId: String,
    var url: String,
    var type: String?,
    var title: String?,
    var description: String?,
    var thumbnailUrl: String?,
    var mime: String?,
    var html: String?
) {
    // Returns the data-class hash over all eight fields as decimal text, so a change to any field
    // changes the result.
    fun hashCodeString(): String {
        return hashCode().toString()
    }

    override fun toString(): String {
        return "UnfurledMediaDB(eventId=$eventId, url=$url, type=$type, title=$title, description=$description," +
            " thumbnailUrl=$thumbnailUrl, mime=$mime, html=$html)"
    }
}
