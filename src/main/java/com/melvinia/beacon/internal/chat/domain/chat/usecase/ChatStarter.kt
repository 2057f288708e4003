package com.melvinia.beacon.internal.chat.domain.chat.usecase

import app.chat.repository.ChatEventRepository
import app.chat.repository.ChatRepository
import app.notification.PushSubscriptionDelegate
import app.beacon.internal.core.data.analytics.tracking.ChatTracker
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.chat.common.ChatState
import com.melvinia.beacon.internal.ui.common.usecase.IdentifyCustomerUseCase
import com.melvinia.beacon.internal.ui.model.TimelineEvent

/**
 * Use case responsible for starting a new chat conversation.
 * Handles the user email check, customer identification, chat creation and the upload of events for the new chat.
 */
internal class ChatStarter(
    private val datastore: BeaconDatastore,
    private val chatState: ChatState,
    private val chatRepository: ChatRepository,
    private val eventRepository: ChatEventRepository,
    private val uploadEventsPostChatCreationUseCase: UploadPendingEventsUseCase,
    private val tracker: ChatTracker,
    private val pushSubscriptionDelegate: PushSubscriptionDelegate,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase
) {
    private val hasUserEmail get() = datastore.userHasEmail()

    /**
     * The install id is passed as the parent id only after a push token is registered; otherwise
     * createChat receives null.
     */
    private val registeredInstallId: String?
        get() = if (datastore.pushTokenRegistered) datastore.installId else null

    /**
     * Starts a new chat conversation by:
     * 1. Checking that the user has an email
     * 2. Identifying the customer and subscribing to push if identified
     * 3. Tracking the chat start and creating the chat
     * 4. Marking that the user has previous conversations
     * 5. Uploading the events for the new chat
     */
    suspend fun startChat() {
        // Without an email, nothing below runs: no identification, no tracking and no chat
        // creation.
        if (!hasUserEmail) {
            chatState.onNoUserEmail()
            return
        }

        // Push subscription is attempted only for an identified customer, and always before the
        // chat is created.
        if (identifyCustomerUseCase.identifyCustomer()) {
            subscribePush()
        }

        tracker.trackChatStarted(TimelineEvent.ChatStarted(subject = "Whats this for on SDK?"))

        // With no subject event, an empty id is sent instead of null.
        val subjectId = eventRepository.getSubjectEvent()?.id.orEmpty()
        val chat =
            chatRepository.createChat(
                text = subjectId,
                user = datastore.beaconUser,
                events = tracker.getEvents(),
                parentId = registeredInstallId
            )
        // Both steps run only after createChat returns. If creation throws, the tracked events are
        // kept and the flag stays unchanged.
        datastore.hasPreviousConversations = true
        tracker.reset()

        // These state calls bracket the upload. If uploading throws, onChatStarted is never
        // reached.
        chatState.onChatStarting()
        uploadEventsPostChatCreationUseCase.uploadEventsForChat(chat.customerId)
        chatState.onChatStarted()
    }

    internal suspend fun subscribePush() {
        if (pushSubscriptionDelegate.shouldSubscribe()) {
            pushSubscriptionDelegate.subscribe()
        }
    }
}
