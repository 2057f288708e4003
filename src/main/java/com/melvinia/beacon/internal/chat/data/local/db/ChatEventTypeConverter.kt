/*
 * Room keeps each ChatEventType in a text column as the name of its constant.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.chat.model.ChatEventType

internal class ChatEventTypeConverter {

    /**
     * valueOf matches the name exactly and throws IllegalArgumentException for an unknown or
     * renamed value.
     */
    @TypeConverter
    fun fromDatabaseValue(value: String): ChatEventType = ChatEventType.valueOf(value)

    @TypeConverter
    fun toDatabaseValue(value: ChatEventType): String = value.name
}
