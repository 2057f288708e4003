/*
 * Room converters that store a Uri column as its text and parse it back, with null passing through
 * unchanged.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.net.Uri
import androidx.room.TypeConverter

/**
 * Stored as the uri's text.
 */
internal class UriConverter {

    @TypeConverter
    fun fromDatabaseValue(value: String?): Uri? = value?.let { Uri.parse(it) }

    @TypeConverter
    fun toDatabaseValue(value: Uri?): String? = value?.toString()
}
