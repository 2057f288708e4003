package com.melvinia.beacon.internal.ui.domain.message

import app.beacon.internal.core.data.analytics.tracking.ChatTracker
import app.chat.contract.ViewState
import app.ui.state.ContactFormRequests
import app.ui.state.CustomFieldsState
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.api.BeaconUiApi

/**
 * Creates the conversation on the server from a validated contact form whose attachments are
 * already uploaded. Failures are thrown to the caller.
 */
internal class CreateConversation(
    private val apiClient: BeaconUiApi,
    private val datastore: BeaconDatastore,
    private val tracker: ChatTracker
) {

    /**
     * Sends the form with its filled-in custom fields, the tracked timeline events and the session
     * attributes. Only once that succeeds are the events reset and the user marked as having
     * previous conversations.
     */
    suspend operator fun invoke(request: ContactFormRequests.Submit): ViewState {
        val fieldValues = request.fieldValues
        val customFieldValues = fieldValues.getFieldValuesById()
            .map { (id, value) -> BeaconCustomFieldValue(id, value) }

        apiClient.createConversation(
            fieldValues,
            customFieldValues,
            tracker.getEvents(),
            datastore.sessionAttributes
        )

        datastore.hasPreviousConversations = true
        tracker.reset()
        return CustomFieldsState.Success
    }
}
