/*
 * Collects options and extra interceptors through chained with-calls, each returning this builder,
 * and then build assembles an OkHttpClient from them. The client gets the default timeouts, or the
 * debug ones when asked for. Its interceptors run in this order: the server-setting interceptor,
 * the added ones in the order they were added, and the logging interceptors last when logs are on.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.internal.core.api.cookies.DocsCookieInterceptor
import com.melvinia.beacon.internal.core.extensions.addLoggingInterceptors
import com.melvinia.beacon.internal.core.extensions.defaultTimeouts
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Builds the library's OkHttpClient. Every client gets the ServerSettingInterceptor.
 */
internal class BeaconOkHttpClientBuilder {

    private var debugTimeouts = false
    private var logsEnabled = false
    private val interceptors = mutableListOf<Interceptor>()

    fun withDebugTimeouts(debugTimeouts: Boolean) = apply { this.debugTimeouts = debugTimeouts }

    fun withLogsEnabled(logsEnabled: Boolean) = apply { this.logsEnabled = logsEnabled }

    fun withDeviceIdInterceptor(interceptor: DeviceIdInterceptor) = apply { interceptors.add(interceptor) }

    fun withCookieInterceptor(interceptor: DocsCookieInterceptor) = apply { interceptors.add(interceptor) }

    fun build(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .defaultTimeouts(debugTimeouts)
            .addInterceptor(ServerSettingInterceptor())
        // Calling a with-interceptor method twice adds that interceptor twice.
        interceptors.forEach { builder.addInterceptor(it) }
        if (logsEnabled) builder.addLoggingInterceptors()
        return builder.build()
    }
}
