/*
 * Room stores each ChatEventStatus as the name of its constant.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.chat.model.ChatEventStatus

internal class ChatEventStatusConverter {

    /**
     * valueOf throws on text that names no constant, so renaming a constant breaks rows that are
     * already stored.
     */
    @TypeConverter
    fun fromDatabaseValue(value: String): ChatEventStatus = ChatEventStatus.valueOf(value)

    @TypeConverter
    fun toDatabaseValue(value: ChatEventStatus): String = value.name
}
