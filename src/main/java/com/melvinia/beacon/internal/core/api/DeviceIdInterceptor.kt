/*
 * Copies each request with X-Device-Id set to the datastore's install id, read anew for every
 * request, and passes the copy on down the chain.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the install id of this device to every request.
 */
internal class DeviceIdInterceptor(private val datastore: BeaconDatastore) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // header replaces any earlier value.
        val request = chain.request().newBuilder()
            .header(DEVICE_ID_HEADER, datastore.installId)
            .build()
        return chain.proceed(request)
    }

    companion object {
        const val DEVICE_ID_HEADER = "X-Device-Id"
    }
}
