package com.melvinia.beacon.internal.core.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends each request to the server of ServerSetting when it is set.
 */
internal class ServerSettingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(request.newBuilder().url(ServerSetting.rewrite(request.url())).build())
    }
}
