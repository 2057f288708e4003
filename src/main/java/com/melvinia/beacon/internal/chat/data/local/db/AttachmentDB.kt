/*
 * Room entity for the Attachment table, with one row per file attached to a chat event. Each row
 * is tied to its parent Event row by event_id, so deleting that event deletes its attachments too.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.net.Uri
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import com.melvinia.beacon.internal.chat.model.ChatAttachmentStatus

@Entity(
    tableName = "Attachment",
    foreignKeys = [
        ForeignKey(
            entity = ChatEventDB::class,
            parentColumns = ["id"],
            childColumns = ["event_id"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * status is stored as text through AttachmentStatusConverter, and localUri through the
 * UriConverter registered on ChatDatabase.
 */
internal data class AttachmentDB(
    @PrimaryKey
    val id: String,
    @ColumnInfo(index = true, name = "event_id")
    val eventId: String,
    var name: String?,
    var url: String?,
    var size: Long?,
    var mime: String?,
    @ColumnInfo(name = "thumbnail_url")
    var thumbnailUrl: String?,
    @ColumnInfo(name = "local_uri")
    var localUri: Uri?,
    val status: ChatAttachmentStatus
)
