package com.melvinia.beacon.internal.chat.inject.modules

import org.koin.core.module.Module
import org.koin.dsl.module

val chatPushModule = module {
}
