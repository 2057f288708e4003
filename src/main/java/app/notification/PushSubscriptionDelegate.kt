package app.notification

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.ui.api.BeaconUiApi

/**
 * Registers the host's push token with the server once per token.
 */
internal class PushSubscriptionDelegate(
    private val datastore: BeaconDatastore,
    private val apiService: BeaconUiApi
) {

    /**
     * True when a token is set and not registered yet; a new token clears the registered flag.
     */
    fun shouldSubscribe(): Boolean =
        datastore.pushToken.isNotEmpty() && !datastore.pushTokenRegistered

    /**
     * The flag stays false when the server answers 404; other failures are thrown.
     */
    suspend fun subscribe() {
        datastore.pushTokenRegistered = apiService.registerPushToken(datastore.pushToken)
    }
}
