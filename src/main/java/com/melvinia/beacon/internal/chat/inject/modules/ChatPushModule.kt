/*
 * Registers the chat's push handling as Koin singletons: the payload parser, the notification
 * displayer, one handler each for replies, ended chats and inactivity, and ChatPushHandler over
 * them. Except for the activity monitor, each is built only on first request.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import app.chat.notification.ChatPushHandler
import app.chat.notification.NotificationParser
import app.chat.notification2.ChatActivityMonitor
import app.chat.notification2.ChatNotificationDisplayer
import app.chat.push.ChatEndedPushHandler
import app.chat.push.ChatInactivityPushHandler
import app.chat.push.ReplyPushHandler
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val chatPushModule = module {
    // Created at start so it sees the first activity's callbacks.
    single(createdAtStart = true) { ChatActivityMonitor(androidContext()) }
    single { NotificationParser() }
    single { ChatNotificationDisplayer(androidContext(), get(), get(), get()) }
    single { ReplyPushHandler(get(), get(), get(), get()) }
    single { ChatEndedPushHandler(get(), get(), get(), get()) }
    single { ChatInactivityPushHandler(get(), get(), get()) }
    // Its four dependencies are resolved by type when it is first requested.
    single { ChatPushHandler(get(), get(), get(), get()) }
}
