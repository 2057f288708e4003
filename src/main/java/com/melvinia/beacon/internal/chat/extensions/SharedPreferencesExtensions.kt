package com.melvinia.beacon.internal.chat.extensions

import android.content.SharedPreferences

/**
 * Never returns null; a missing key yields the given default.
 */
internal fun SharedPreferences.getStringOrEmpty(key: String, default: String = ""): String =
    getString(key, default) ?: default
