/*
 * Registers the persistence layer with Koin: the BeaconDatastore, URL and special attribute
 * validators, cookie storage and parsing, the article suggestion converter, the repository and the
 * draft store. Every definition is a single, so there is one instance per Koin application, and
 * each get() argument is resolved by type from the loaded modules the first time the definition is
 * requested.
 */
package com.melvinia.beacon.internal.ui.inject.modules

import app.data.store.BeaconRepository
import app.data.store.BeaconRepositoryImpl
import app.data.store.DraftStore
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.SharedPreferencesBeaconDatastore
import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore
import com.melvinia.beacon.internal.core.data.BeaconSpecialAttributesValidator
import com.melvinia.beacon.internal.core.data.SessionAttributeMapCleaner
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.util.URLValidator
import com.melvinia.beacon.internal.core.util.ValidatesUrlContract
import com.melvinia.beacon.internal.ui.common.cookies.CookieParser
import com.melvinia.beacon.internal.ui.common.cookies.SharedPreferencesCookieDatastore
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * The datastore (created at start, with its install id), the cookie store and the repository,
 * whose config and agents cache lives as long as the Koin application.
 */
val dataModule = module {
    // createdAtStart makes Koin build the datastore and run setInitialValues when the application
    // starts, not on the first get().
    single<BeaconDatastore>(createdAtStart = true) {
        SharedPreferencesBeaconDatastore(androidContext(), get(), get(), get()).apply { setInitialValues() }
    }
    single<ValidatesUrlContract> { URLValidator() }
    single { BeaconSpecialAttributesValidator(get()) }
    single { SessionAttributeMapCleaner() }
    single<CookieDatastore> { SharedPreferencesCookieDatastore(androidContext()) }
    single { CookieParser(get()) }
    single { BeaconArticlesSuggestionConverter() }
    single<BeaconRepository> { BeaconRepositoryImpl(get(), get(), get(), get()) }
    single { DraftStore(androidContext()) }
}
