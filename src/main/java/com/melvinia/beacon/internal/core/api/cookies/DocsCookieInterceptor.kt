/*
 * Adds the stored cookie as the Cookie header on each outgoing request once the cookie store is
 * initialized; until then requests pass through unchanged.
 */
package com.melvinia.beacon.internal.core.api.cookies

import okhttp3.Interceptor
import okhttp3.Response

internal class DocsCookieInterceptor(private val cookieDatastore: CookieDatastore) : Interceptor {

    private val cookieKey = "Cookie"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        return if (cookieDatastore.initialized) {
            chain.proceed(request.newBuilder().header(cookieKey, cookieDatastore.cookie).build())
        } else {
            chain.proceed(request)
        }
    }
}
