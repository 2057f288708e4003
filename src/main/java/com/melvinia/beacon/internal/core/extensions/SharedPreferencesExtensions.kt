/*
 * Reads a preference string, yielding an empty string when absent or null.
 */
package com.melvinia.beacon.internal.core.extensions

import android.content.SharedPreferences

internal fun SharedPreferences.getStringOrEmpty(key: String): String {
    return getString(key, "") ?: ""
}
