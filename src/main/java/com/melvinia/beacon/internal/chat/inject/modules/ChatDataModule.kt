package com.melvinia.beacon.internal.chat.inject.modules

import org.koin.dsl.module

val chatData = module {
}
