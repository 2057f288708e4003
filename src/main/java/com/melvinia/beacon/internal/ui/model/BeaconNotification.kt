package com.melvinia.beacon.internal.ui.model

/**
 * Base of every parsed push message. Beacon pushes carry their kind under the twi_action key.
 */
abstract class BeaconNotification {

    companion object {
        const val KEY_ACTION = "twi_action"

        /**
         * True only for a payload with a twi_action key; data may be null.
         */
        fun isBeaconNotification(data: Map<String, String>?): Boolean =
            data?.containsKey(KEY_ACTION) == true
    }
}
