package com.melvinia.beacon.internal.chat.inject.modules

import app.beacon.internal.core.data.analytics.tracking.ChatTracker
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.common.ChatState
import com.melvinia.beacon.internal.chat.model.Mapper
import org.koin.dsl.module

/**
 * What the whole chat shares: the chat's state, the mapper, error handling and the timeline
 * tracker, whose events wait for the next chat or conversation.
 */
val chatApp = module {
    single { ChatState(get(), get()) }
    single { Mapper() }
    single { ChatErrorHandler() }
    single { ChatTracker() }
}
