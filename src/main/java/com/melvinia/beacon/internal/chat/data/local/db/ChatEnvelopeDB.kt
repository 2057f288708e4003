/*
 * Room entity for the Chat table, with one row per conversation. Each row links a customer and an
 * optional agent to UserEntity rows by id, and carries counters, lifecycle timestamps and two
 * pusher strings.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.melvinia.beacon.internal.chat.extensions.nowUTC
import org.threeten.bp.OffsetDateTime

/**
 * Neither foreign key sets onDelete, so the default NO_ACTION applies and deleting a user still
 * referenced here fails. A null agent_id is not checked.
 */
@Entity(
    tableName = "Chat",
    foreignKeys = [
        ForeignKey(
            entity = UserEntity::class,
            parentColumns = ["id"],
            childColumns = ["agent_id"]
        ),
        ForeignKey(
            entity = UserEntity::class,
            parentColumns = ["id"],
            childColumns = ["customer_id"]
        )
    ],
    indices = [
        Index(
            value = ["customer_id"]
        ),
        Index(
            value = ["agent_id"]
        )
    ]
)
/**
 * createdAt and updatedAt default to the moment the object is constructed, not the moment it is
 * inserted, so a copy keeps the original times unless they are passed in.
 */
internal data class ChatEnvelopeDB(
    @PrimaryKey
    val id: String,

    @ColumnInfo(name = "customer_id")
    val customerId: Long,

    @ColumnInfo(name = "agent_id")
    val agentId: Long?,

    val attachmentCount: Int = 0,

    val messagesCount: Int = 0,

    val unreadMessages: Int = 0,

    @ColumnInfo(name = "created_at")
    val createdAt: OffsetDateTime = nowUTC(),

    @ColumnInfo(name = "updated_at")
    var updatedAt: OffsetDateTime? = nowUTC(),

    @ColumnInfo(name = "ended_at")
    var endedAt: OffsetDateTime?,

    val pusherPresence: String,

    val pusherPrivate: String,

    val lastEventId: Long? = null
) {
    // OffsetDateTime.MIN counts as not ended
    fun hasEnded(): Boolean =
        endedAt != null && endedAt != OffsetDateTime.MIN
}
