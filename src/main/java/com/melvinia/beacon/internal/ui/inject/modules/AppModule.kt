/*
 * Registers the shared UI helpers with Koin. Strings, colours, the custom tabs launcher and back
 * navigation are singletons built from the Android context, and each get() is resolved by type.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import app.ui.navigation.BackNavigationPolicy
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.CustomTabsLauncher
import com.melvinia.beacon.internal.ui.common.DefaultBeaconColours
import com.melvinia.beacon.internal.ui.common.usecase.ChatAgentAvailabilityUseCase
import com.melvinia.beacon.internal.ui.common.usecase.IdentifyCustomerUseCase
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModule = module {
    single { BeaconStrings(androidContext().resources, get()) }
    single<BeaconColours> { DefaultBeaconColours(androidContext(), get()) }
    single { CustomTabsLauncher(androidContext(), get()) }
    single { BackNavigationPolicy(get()) }
    // A factory builds a new use case for every injection point instead of sharing one instance.
    factory { IdentifyCustomerUseCase(get(), get()) }
    factory { ChatAgentAvailabilityUseCase(get()) }
}
