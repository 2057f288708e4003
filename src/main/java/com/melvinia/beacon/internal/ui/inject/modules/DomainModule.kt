package com.melvinia.beacon.internal.ui.inject.modules

import org.koin.dsl.module

val domain = module {
}
