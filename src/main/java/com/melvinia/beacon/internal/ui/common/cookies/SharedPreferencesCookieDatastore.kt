/*
 * Persists the two docs cookie values in a private SharedPreferences file. Every getter reads the
 * file afresh, so values stored through the setters show up on the next read.
 */
package com.melvinia.beacon.internal.ui.common.cookies

import android.content.Context
import com.melvinia.beacon.internal.chat.extensions.getStringOrEmpty
import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore

internal class SharedPreferencesCookieDatastore(context: Context) : CookieDatastore {

    private val cookiePrefsName = "com.melvinia.beacon.cookie_prefs"
    private val sessionIdKey = "com.melvinia.beacon.DOCS_SESSION_ID"
    private val visitKey = "com.melvinia.beacon.DOCS_VISIT"
    private val prefs = context.getSharedPreferences(cookiePrefsName, Context.MODE_PRIVATE)

    override var sessionId: String
        get() = prefs.getStringOrEmpty(sessionIdKey)
        set(value) = prefs.edit().putString(sessionIdKey, value).apply()

    override var visit: String
        get() = prefs.getStringOrEmpty(visitKey)
        set(value) = prefs.edit().putString(visitKey, value).apply()

    /**
     * Always carries both pairs, joined by ';' without a space: abc and v1 give
     * beacon_docs_session_id=abc;beacon_docs_visit=v1.
     */
    override val cookie: String get() = "beacon_docs_session_id=$sessionId;beacon_docs_visit=$visit"

    override val initialized: Boolean
        get() = visit.isNotEmpty() || sessionId.isNotEmpty()
}
