package com.melvinia.beacon.internal.ui.inject.modules

import org.koin.core.module.Module
import org.koin.dsl.module

val networkModule = module {
}

/**
 * The BeaconApiService2 the screens talk to.
 */
fun provideApiClient(): Module = module {
}
