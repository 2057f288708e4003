package com.melvinia.beacon.internal.chat.extensions

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

/**
 * The current time at offset zero.
 */
internal fun nowUTC(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC)
