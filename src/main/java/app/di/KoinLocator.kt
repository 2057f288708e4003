/*
 * Gives static, Java-callable access to Koin definitions. It resolves from the privately started
 * application once start has run, and from the global context otherwise. get resolves at once,
 * while lazyGet and inject defer the same lookup until the Lazy is first read, so the Koin used is
 * whichever one is available at that moment.
 */
package app.di

import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

    object KoinLocator {
        @JvmStatic
        fun getKoin(): Koin =
            KoinConfig.starter
                .getApplication()
                ?.koin
                ?: GlobalContext.get().koin

        @JvmStatic
        @JvmOverloads
        fun <T : Any> lazyGet(
            clazz: Class<T>,
            qualifier: Qualifier? = null,
            parameters: (() -> DefinitionParameters)? = null
        ): Lazy<T> =
            kotlin.lazy { get(clazz, qualifier, parameters) }

        @JvmStatic
        @JvmOverloads
        fun <T : Any> get(
            clazz: Class<T>,
            qualifier: Qualifier? = null,
            parameters: (() -> DefinitionParameters)? = null
        ): T {
            // The Java Class is turned into a KClass because Koin's get takes a KClass.
            val kotlinClass = clazz.kotlin
            return getKoin().get<T>(kotlinClass, qualifier, parameters)
                ?: getKoin().get<T>(kotlinClass, qualifier, parameters)
        }

        @JvmStatic
        fun <T : Any> inject(clazz: Class<T>): Lazy<T> =
            lazyGet(clazz)
    }
