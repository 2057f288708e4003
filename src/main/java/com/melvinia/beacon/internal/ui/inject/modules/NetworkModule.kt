/*
 * Wires the HTTP stack with Koin. The two interceptors feed the single OkHttpClient, Moshi is
 * built with two custom adapters, and BeaconUiApiService.create receives the client and Moshi,
 * resolved by type. provideApiClient returns a separate module, and the five dependencies of
 * BeaconUiApiImpl are resolved from whichever modules are loaded with it.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder
import com.melvinia.beacon.internal.core.api.DeviceIdInterceptor
import com.melvinia.beacon.internal.core.api.cookies.DocsCookieInterceptor
import com.melvinia.beacon.internal.core.data.SuggestedArticleAdapter
import com.melvinia.beacon.internal.core.model.FocusModeArticleAdapter
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.api.BeaconUiApiImpl
import com.melvinia.beacon.internal.ui.api.BeaconUiApiService
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * One OkHttpClient for every API (logging and debug timeouts follow the logs flag), one Moshi
 * with the library's adapters, and the Retrofit service.
 */
val networkModule = module {
    single { DeviceIdInterceptor(get()) }
    single { DocsCookieInterceptor(get()) }
    single<OkHttpClient> {
        // logsEnabled is read once, when the client is first created. Changing the flag later does
        // not rebuild this singleton.
        val logsEnabled = get<BeaconDatastore>().logsEnabled
        BeaconOkHttpClientBuilder()
            .withDebugTimeouts(logsEnabled)
            .withLogsEnabled(logsEnabled)
            .withDeviceIdInterceptor(get())
            .withCookieInterceptor(get())
            .build()
    }
    single<Moshi> {
        Moshi.Builder()
            .add(FocusModeArticleAdapter())
            .add(SuggestedArticleAdapter())
            .build()
    }
    single { BeaconUiApiService.create(get(), get()) }
}

/**
 * Each call returns a new Module holding only the BeaconUiApi binding.
 */
fun provideApiClient(): Module = module {
    single<BeaconUiApi> { BeaconUiApiImpl(get(), get(), get(), get(), get()) }
}
