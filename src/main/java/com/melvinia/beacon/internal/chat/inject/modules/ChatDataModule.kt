/*
 * Registers the chat's storage as Koin singletons: one database built from the app context, each
 * DAO taken from it, the stored session and id generator bound to their interfaces, and the
 * repositories on top of them. Koin resolves each get() by the type of the parameter it fills, so
 * the order of declarations here does not matter.
 */
package com.melvinia.beacon.internal.chat.inject.modules

import app.chat.repository.ChatDatastore
import app.chat.repository.ChatEventRepository
import app.chat.repository.ChatIdGenerator
import app.chat.repository.ChatPreferences
import app.chat.repository.ChatRepository
import app.chat.repository.UserRepository
import app.chat.repository.UuidChatIdGenerator
import com.melvinia.beacon.internal.chat.data.local.db.ChatDatabase
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * The chat database with its DAOs, the stored chat session and the repositories over them.
 */
val chatData = module {
    // Single, so getInstance runs once per Koin start and every DAO below comes from this one
    // database.
    single { ChatDatabase.getInstance(androidContext()) }
    single { get<ChatDatabase>().userDao() }
    single { get<ChatDatabase>().eventDao() }
    single { get<ChatDatabase>().attachmentDao() }
    single { get<ChatDatabase>().unfurledMediaDao() }
    single { get<ChatDatabase>().chatEnvelopeDao() }

    single<ChatDatastore> { ChatPreferences(androidContext()) }
    single<ChatIdGenerator> { UuidChatIdGenerator() }

    single { UserRepository(get(), get()) }
    single { ChatEventRepository(get(), get(), get(), get(), get(), get(), get()) }
    single { ChatRepository(get(), get(), get(), get(), get(), get(), get()) }
}
