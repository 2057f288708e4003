/*
 * Validates an email and, if it passes, saves it to the datastore and posts it as a localOnly chat
 * message. Returns whether the address was accepted, and leaves storage untouched when it is
 * invalid.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecase

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.core.extensions.isValidEmail

class SetEmailUseCase internal constructor(
    private val beaconDatastore: BeaconDatastore,
    private val sendChatMessageUseCase: SendChatMessageUseCase
) {

    suspend fun setEmail(email: String): Boolean {
        return if (email.isValidEmail()) {
            beaconDatastore.email = email
            sendChatMessageUseCase.sendMessage(email, ChatEventStatus.localOnly)
            true
        } else {
            false
        }
    }
}
