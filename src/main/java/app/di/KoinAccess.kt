/*
 * Lets components resolve Koin from the privately started application, falling back to
 * KoinComponent's default.
 */
package app.di

import org.koin.core.Koin
import org.koin.core.KoinComponent

internal interface KoinAccess : KoinComponent {
    override fun getKoin(): Koin = resolveKoin()

    fun resolveKoin(): Koin =
        KoinConfig.starter
            .getApplication()
            ?.koin
            ?: super.getKoin()
}
