package com.melvinia.beacon.internal.ui.extensions

import android.content.ContentResolver
import android.net.Uri
import android.text.format.DateUtils
import java.util.Locale
import org.threeten.bp.Instant
import retrofit2.HttpException

internal const val HTTP_NOT_FOUND = 404

internal fun Int.isZero(): Boolean = this == 0

internal fun Int.isMoreThanOne(): Boolean = this > 1

internal fun HttpException.is404(): Boolean = code() == HTTP_NOT_FOUND

internal fun Uri.isContentScheme(): Boolean = scheme == ContentResolver.SCHEME_CONTENT

internal fun Uri.isFileScheme(): Boolean = scheme == ContentResolver.SCHEME_FILE

/**
 * An ISO-8601 instant such as "2020-03-01T23:30:00Z" as a time relative to now, e.g. "5 minutes
 * ago". DateUtils words it in the device language, which is the locale the resources use.
 */
internal fun relativeTime(isoDate: String, locale: Locale): String =
  DateUtils.getRelativeTimeSpanString(
      Instant.parse(isoDate).toEpochMilli(),
      System.currentTimeMillis(),
      DateUtils.MINUTE_IN_MILLIS
  ).toString()
