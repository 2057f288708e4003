/*
 * Registers the chat's use cases and the chat screen's store as Koin factories, so every injection
 * builds a new instance and they share nothing except the singletons they receive. The store is
 * built only when the view model under the "chat" qualifier is created, and Android keeps that
 * view model, and so its store, across configuration changes until its owner is finished.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import app.chat.contract.StoreViewModel
import com.melvinia.beacon.internal.chat.domain.chat.ChatStore
import com.melvinia.beacon.internal.chat.domain.chat.usecase.ChatHistoryLoader
import com.melvinia.beacon.internal.chat.domain.chat.usecase.ChatLoader
import com.melvinia.beacon.internal.chat.domain.chat.usecase.ChatStarter
import com.melvinia.beacon.internal.chat.domain.chat.usecase.ClearChatData
import com.melvinia.beacon.internal.chat.domain.chat.usecase.EndChatUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecase.LineItemSender
import com.melvinia.beacon.internal.chat.domain.chat.usecase.MediaLimitChecker
import com.melvinia.beacon.internal.chat.domain.chat.usecase.RefreshChatEvents
import com.melvinia.beacon.internal.chat.domain.chat.usecase.SendAttachmentUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecase.SendChatMessageUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecase.SetEmailUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecase.TypingIndicatorUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecase.UploadPendingEventsUseCase
import com.melvinia.beacon.internal.chat.domain.chat.usecase.UserSyncUseCase
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The chat use cases and loaders, and the chat screen's store (a new one for every screen) with
 * its view model under "chat".
 */
val chatDomain = module {
    // Each get() is resolved by the type of the constructor parameter it fills, so the number of
    // get() calls must match the constructor's parameters.
    factory { RefreshChatEvents(get(), get(), get()) }
    factory { ChatLoader(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { ChatHistoryLoader(get(), get(), get(), get(), get()) }
    factory { UploadPendingEventsUseCase(get(), get(), get()) }
    factory { ChatStarter(get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { SendChatMessageUseCase(get(), get(), get(), get(), get(), get()) }
    factory { SetEmailUseCase(get(), get()) }
    factory { SendAttachmentUseCase(get(), get(), get(), get(), get()) }
    factory { MediaLimitChecker() }
    factory { EndChatUseCase(get(), get()) }
    factory { ClearChatData(get(), get(), get(), get()) }
    factory { LineItemSender(get(), get(), get()) }
    factory { TypingIndicatorUseCase(get(), get()) }
    factory { UserSyncUseCase(get(), get(), get()) }

    // Twenty-three dependencies are resolved anew each time a store is built, so any factory among
    // them is a fresh instance for this store alone.
    factory {
        ChatStore(
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()
        )
    }
    // Only a request with named("chat") finds this view model; the explicit type makes Koin
    // resolve the ChatStore factory above.
    viewModel(named("chat")) { StoreViewModel(get<ChatStore>()) }
}
