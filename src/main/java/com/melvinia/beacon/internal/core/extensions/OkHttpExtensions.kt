/*
 * Extensions that give an OkHttp builder either long debug timeouts or normal ones, and add a
 * basic request logger.
 */
package com.melvinia.beacon.internal.core.extensions

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

const val DEBUG_CONNECT_TIMEOUT = 240L
const val DEBUG_READ_WRITE_TIMEOUT = 240L
const val CONNECT_TIMEOUT = 30L
const val READ_WRITE_TIMEOUT = 30L
internal fun OkHttpClient.Builder.defaultTimeouts(
    debugTimeouts: Boolean
): OkHttpClient.Builder {
    val connectTimeout = if (debugTimeouts) DEBUG_CONNECT_TIMEOUT else CONNECT_TIMEOUT
    // The read value is reused for the write timeout, so debug mode gives 240 seconds for connect,
    // read and write, otherwise 30 each.
    val readTimeout = if (debugTimeouts) DEBUG_READ_WRITE_TIMEOUT else READ_WRITE_TIMEOUT

    return connectTimeout(connectTimeout, TimeUnit.SECONDS)
        .readTimeout(readTimeout, TimeUnit.SECONDS)
        .writeTimeout(readTimeout, TimeUnit.SECONDS)
}

internal fun OkHttpClient.Builder.addLoggingInterceptors(): OkHttpClient.Builder {
    val interceptor = HttpLoggingInterceptor()
    interceptor.level = HttpLoggingInterceptor.Level.BASIC
    return addInterceptor(interceptor)
}
