/*
 * Registers push notification handling with Koin: the system NotificationManager, a channel
 * creator and a notification factory chosen by API level, the conversation push handler, the
 * router bound as PushMessageHandler, and the subscription delegate. All are singletons, so each
 * SDK_INT check runs only once, when its definition is first resolved.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import app.conversation.notification.ConversationPushHandler
import app.notification.AndroidNotifications
import app.notification.MessagingNotificationFactory
import app.notification.NoOpNotificationChannelsCreator
import app.notification.NotificationChannelCreator
import app.notification.NotificationChannelsCreator
import app.notification.NotificationFactory
import app.notification.PushMessageHandler
import app.notification.PushNotificationRouter
import app.notification.PushSubscriptionDelegate
import app.notification.SilentNotificationFactory
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val pushModule = module {
    single { androidContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    // Channels exist from API 26 on.
    single<NotificationChannelsCreator> {
        // NotificationChannelCreator is only built on API 26 and above. Below that, a no-op
        // creator is bound to the same NotificationChannelsCreator type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelCreator(get(), get())
        } else {
            NoOpNotificationChannelsCreator()
        }
    }
    single { AndroidNotifications(get(), get()) }
    // Messaging-style notifications with reply actions need API 24.
    single<NotificationFactory> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MessagingNotificationFactory(androidContext(), get(), get(), get())
        } else {
            SilentNotificationFactory(androidContext(), get(), get())
        }
    }
    single { ConversationPushHandler(androidContext(), get(), get(), get()) }
    // Code that asks for the PushMessageHandler interface receives PushNotificationRouter.
    single<PushMessageHandler> { PushNotificationRouter(get(), get()) }
    single { PushSubscriptionDelegate(get(), get()) }
}
