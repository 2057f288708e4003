/*
 * Checks an email the user entered, stores it, and returns the state produced by loading the first
 * page of previous conversations.
 */
package com.melvinia.beacon.internal.ui.domain.conversations.usecase

import app.ui.state.ConversationsState
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.extensions.isValidEmail

internal class SetUserEmailUseCase(
    private val dataStore: BeaconDatastore,
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase
) {

    suspend fun submitEmail(email: String): ConversationsState {
        // A blank entry maps to Loading and a malformed one to InvalidEmail; neither case stores
        // anything.
        return when {
            email.isBlank() -> ConversationsState.Loading
            !email.isValidEmail() -> ConversationsState.InvalidEmail
            else -> saveEmail(email)
        }
    }

    private suspend fun saveEmail(email: String): ConversationsState {
        // The email is stored first, because loadPreviousMessages returns Idle when the data store
        // has no email.
        dataStore.email = email
        return showPreviousMessagesUseCase.loadPreviousMessages()
    }
}
