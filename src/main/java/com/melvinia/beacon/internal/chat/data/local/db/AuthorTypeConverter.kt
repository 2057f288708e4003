/*
 * Maps AuthorType to and from its constant name for Room text columns.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.TypeConverter
import com.melvinia.beacon.internal.chat.model.AuthorType

internal class AuthorTypeConverter {

    /**
     * An unknown stored name makes valueOf throw.
     */
    @TypeConverter
    fun fromDatabaseValue(value: String): AuthorType =
        AuthorType.valueOf(value)

    @TypeConverter
    fun toDatabaseValue(value: AuthorType): String =
        value.name
}
