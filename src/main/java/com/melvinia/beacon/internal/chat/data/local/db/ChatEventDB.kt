/*
 * Room entity for the Event table, with one row per chat event holding an optional body, a status,
 * a type and an optional author. The table is indexed by creation time and by author.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.melvinia.beacon.internal.chat.extensions.nowUTC
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import org.threeten.bp.OffsetDateTime

/**
 * author_id references UserEntity with NO_ACTION, so a user that events still point at cannot be
 * deleted. A null author_id is never checked.
 */
@Entity(
    tableName = "Event",
    foreignKeys = [
        ForeignKey(
            entity = UserEntity::class,
            parentColumns = ["id"],
            childColumns = ["author_id"],
            onDelete = ForeignKey.NO_ACTION
        )
    ],
    indices = [
        Index(
            value = ["created_at"]
        ),
        Index(
            value = ["author_id"]
        )
    ]
)
/**
 * The defaults describe a new local message: status toUpload, type message, and timestamps taken
 * at construction.
 */
internal data class ChatEventDB(
    @PrimaryKey
    val id: String,
    var body: String? = null,
    @ColumnInfo(name = "created_at")
    val createdAt: OffsetDateTime = nowUTC(),
    @ColumnInfo(name = "updated_at")
    val updatedAt: OffsetDateTime = nowUTC(),
    val status: ChatEventStatus = ChatEventStatus.toUpload,
    val type: ChatEventType = ChatEventType.message,
    @ColumnInfo(name = "author_id")
    var authorId: Long? = null,
    val isUpdatingATypingEvent: Boolean = false
)
