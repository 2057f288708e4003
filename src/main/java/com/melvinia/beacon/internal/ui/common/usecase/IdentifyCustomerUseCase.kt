package com.melvinia.beacon.internal.ui.common.usecase

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import timber.log.Timber

/**
 * Identifies the app's user as a customer on the server, with the name, company, job title,
 * avatar and attributes kept in the datastore.
 */
internal class IdentifyCustomerUseCase(
    private val datastore: BeaconDatastore,
    private val apiService: BeaconUiApi
) {

    /**
     * Returns true when the user is an identified customer. A user without an email is never
     * identified. The request is sent only while the datastore asks for it (shouldIdentifyCustomer),
     * which is cleared once it succeeds; a failed request is logged and gives false.
     */
    suspend fun identifyCustomer(): Boolean {
        if (!datastore.userHasEmail()) return false

        if (datastore.shouldIdentifyCustomer) {
            try {
                apiService.getCustomerStatus(datastore.beaconUser)
                datastore.shouldIdentifyCustomer = false
            } catch (e: Exception) {
                Timber.e(e, "Could not identify the customer")
                return false
            }
        }
        return true
    }
}
