package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.TypeConverter
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Stored as ISO-8601 text with its offset, which SQLite's datetime() reads when ordering events.
 */
internal class OffsetDateTimeConverter {

    @TypeConverter
    fun fromDatabaseValue(value: String?): OffsetDateTime? =
        value?.let { OffsetDateTime.parse(it, DateTimeFormatter.ISO_OFFSET_DATE_TIME) }

    @TypeConverter
    fun toDatabaseValue(value: OffsetDateTime?): String? =
        value?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}
