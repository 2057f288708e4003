package com.melvinia.beacon.internal.ui.inject.modules

import org.koin.core.module.Module
import org.koin.dsl.module

val dataModule = module {
}
