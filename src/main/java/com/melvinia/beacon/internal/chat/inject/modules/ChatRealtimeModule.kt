/*
 * Registers the Pusher connection and its helpers as singletons: channel authorization, the event
 * parser, the handlers that events are passed to, and the private and presence channel listeners.
 * Nothing here is eager, so PusherService and everything it needs are built on its first request.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import app.chat.events.ChatEventHandler
import app.chat.events.EventForwarder
import app.chat.events.EventRefreshChecker
import app.chat.events.PusherAuthenticator
import app.realtime.RealtimeEventHandler
import app.realtime.RealtimeEventParser
import app.realtime.pusher.PresenceEventListener
import app.realtime.pusher.PrivateEventListener
import app.realtime.pusher.PusherAuthorizer
import app.realtime.pusher.PusherService
import org.koin.dsl.module

/**
 * The realtime connection (one per process) and what handles its events.
 */
val chatRealtime = module {
    single { PusherAuthenticator(get()) }
    single { PusherAuthorizer(get()) }
    single { RealtimeEventParser() }
    single { ChatEventHandler(get(), get()) }
    single { EventForwarder(get()) }
    single { EventRefreshChecker(get(), get(), get()) }
    // Ten dependencies, each resolved by parameter type, so each one needs a definition in a
    // loaded module.
    single { RealtimeEventHandler(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single { PrivateEventListener(get()) }
    single { PresenceEventListener(get()) }
    single { PusherService(get(), get(), get(), get()) }
}
