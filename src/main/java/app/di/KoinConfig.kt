/*
 * Holds one process-wide, isolated Koin application for the SDK, built from the UI and chat
 * modules. Callers reach the single KoinStarter through KoinConfig.starter and call start with a
 * Context before resolving anything. getApplication returns null until start has run, and
 * KoinAccess and KoinLocator then use the global context instead. Because koinApplication is not
 * registered globally, these definitions stay apart from any Koin setup of the host app.
 */
package app.di

import android.content.Context
import com.melvinia.beacon.internal.chat.inject.modules.chatApp
import com.melvinia.beacon.internal.chat.inject.modules.chatData
import com.melvinia.beacon.internal.chat.inject.modules.chatDomain
import com.melvinia.beacon.internal.chat.inject.modules.chatPushModule
import com.melvinia.beacon.internal.chat.inject.modules.chatRealtime
import com.melvinia.beacon.internal.chat.inject.modules.provideChatApiModule
import com.melvinia.beacon.internal.ui.inject.modules.appModule
import com.melvinia.beacon.internal.ui.inject.modules.dataModule
import com.melvinia.beacon.internal.ui.inject.modules.domain
import com.melvinia.beacon.internal.ui.inject.modules.networkModule
import com.melvinia.beacon.internal.ui.inject.modules.provideApiClient
import com.melvinia.beacon.internal.ui.inject.modules.pushModule
import com.melvinia.beacon.internal.ui.inject.modules.usecasesModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

internal interface KoinConfig {

    class KoinStarter private constructor() {

        fun getApplication(): KoinApplication? = application

        fun getModules(): List<Module> = defaultModules

        fun start(
            context: Context,
            modules: List<Module> = defaultModules
        ) {
            // The lock makes concurrent start calls build at most one application. Later calls are
            // ignored, even when they pass other modules or another context.
            synchronized(lock) {
                if (application == null) {
                    application = koinApplication {
                        androidContext(context)
                        androidLogger()
                        modules(modules)
                        // Definitions declared createdAtStart are instantiated here instead of on
                        // first lookup.
                        createEagerInstances()
                    }
                }
            }
        }

        companion object {
            val instance = KoinStarter()
            /**
             * Null until the first start call completes, and never reset afterwards.
             */
            private var application: KoinApplication? = null
            private val lock = Any()

            /**
             * Used by start when no module list is passed, and exposed through getModules.
             */
            private val defaultModules: List<Module> = listOf(
                appModule,
                networkModule,
                dataModule,
                usecasesModule,
                pushModule,
                domain,
                provideApiClient(),
                chatApp,
                provideChatApiModule(),
                chatData,
                chatRealtime,
                chatDomain,
                chatPushModule
            )
        }
    }

    companion object {
        val starter = KoinStarter.instance
    }
}
