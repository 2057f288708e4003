/*
 * Stores ChatAttachmentStatus as its constant name in a text column and reads it back.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.chat.model.ChatAttachmentStatus

internal class AttachmentStatusConverter {

    /**
     * A stored name with no matching constant makes valueOf throw.
     */
    @TypeConverter
    fun fromDatabaseValue(value: String): ChatAttachmentStatus =
        ChatAttachmentStatus.valueOf(value)

    @TypeConverter
    fun toDatabaseValue(value: ChatAttachmentStatus): String =
        value.name
}
