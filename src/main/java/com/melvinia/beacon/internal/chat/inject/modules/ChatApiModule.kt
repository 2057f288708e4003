package com.melvinia.beacon.internal.chat.inject.modules

import com.melvinia.beacon.internal.chat.api.ChatApiService
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.api.ChatRepositoryImpl
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The chat API on the library's OkHttpClient, and the data source on top of it.
 */
fun provideChatApiModule(): Module = module {
    single { ChatApiService.createService(get()) }
    single<ChatDataSource> { ChatRepositoryImpl(get(), get(), get(), get()) }
}
