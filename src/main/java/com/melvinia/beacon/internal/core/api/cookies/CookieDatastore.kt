package com.melvinia.beacon.internal.core.api.cookies

/**
 * Holds the docs session and visit cookies between requests.
 */
interface CookieDatastore {
    var sessionId: String
    var visit: String

    /**
     * The Cookie header value with both cookies.
     */
    val cookie: String
    val initialized: Boolean
}
