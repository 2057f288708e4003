/*
 * Loops over the response's Set-Cookie headers in order and copies the value of each recognised
 * cookie name into the injected CookieDatastore. Other names are ignored, and a later header with
 * a known name overwrites an earlier one.
 */
package com.melvinia.beacon.internal.ui.common.cookies

import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore
import okhttp3.Response

/**
 * Stores the docs session and visit cookies found in a response's Set-Cookie headers.
 */
class CookieParser(private val datastore: CookieDatastore) {

    fun storeCookies(response: Response) {
        val sessionCookies = response.headers("Set-Cookie")
        for (sessionCookie: String in sessionCookies) {
            // Keeps only the part before the first ';', so "beacon_docs_session_id=abc; Path=/"
            // gives the key beacon_docs_session_id and the value abc.
            val split = sessionCookie.split(";")[0].split("=")
            val key = split[0]
            val value = split[1]
            if (key == DOCS_SDK_COOKIE_SESSION_KEY) {
                datastore.sessionId = value
            }
            if (key == DOCS_SDK_COOKIE_VISIT_KEY) {
                datastore.visit = value
            }
        }
    }

    companion object {
        private const val DOCS_SDK_COOKIE_SESSION_KEY = "beacon_docs_session_id"
        private const val DOCS_SDK_COOKIE_VISIT_KEY = "beacon_docs_visit"
    }
}
