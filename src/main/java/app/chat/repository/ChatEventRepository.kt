/*
 * Keeps the local chat event tables in step with the chat server, for messages sent from here and
 * events arriving from it. Incoming events go through saveEvent, which stores the author, upserts
 * the mapped row and, unless it is a typing event, stores its attachments and unfurled media.
 * Outgoing events go from updateAndSend or resendEvent to sendEvent, which either marks the row
 * sent or, for an attachment, swaps the local row for the server's copy. Every server call reads
 * the chat id from chatDatastore at call time, and observers read the stored events through
 * observeEvents.
 */
package app.chat.repository

import androidx.lifecycle.LiveData
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.chat.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.chat.data.local.db.EventDao
import com.melvinia.beacon.internal.chat.data.local.db.UnfurledMediaDao
import com.melvinia.beacon.internal.chat.extensions.getDistinct
import com.melvinia.beacon.internal.chat.model.ChatAttachment
import com.melvinia.beacon.internal.chat.model.ChatEventApi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.Mapper
import com.melvinia.beacon.internal.chat.model.UnfurledMedia
import timber.log.Timber

internal class ChatEventRepository(
    private val chatApiClient: ChatDataSource,
    private val chatDatastore: ChatDatastore,
    private val eventDao: EventDao,
    private val attachmentDao: AttachmentDao,
    private val unfurledMediaDao: UnfurledMediaDao,
    private val userRepository: UserRepository,
    private val mapper: Mapper
) {
    fun deleteAllEvents() = eventDao.deleteAll()

    /**
     * Counts the sent and received messages not written by the help bot, the events the server
     * also holds.
     */
    fun countEvents(): Int = eventDao.countSendOrReceivedMessagesNotFromHelpbot()

    fun updateEventAuthorId(eventId: String, authorId: Long): Int =
        eventDao.updateAuthorId(eventId, authorId)

    /**
     * The event is saved before any send so that sendEvent's status updates have a row to change;
     * a status of toUpload or failed leads to a send, while received or sent is only stored.
     */
    suspend fun updateAndSend(event: ChatEventApi, status: ChatEventStatus) {
        saveEvent(event, status)

        // Only sends if the event has not been sent yet.
        if (isUploadPending(status)) {
            sendEvent(event)
        }
    }

    /**
     * Only the first attachment is uploaded, and an event with attachments never goes through
     * addMessage. Any failure, cancellation included, marks the event failed and is
     * rethrown so the caller still sees it.
     */
    suspend fun sendEvent(event: ChatEventApi) {
        try {
            if (!event.attachments.isNullOrEmpty()) {
                // The isNullOrEmpty check above is what makes the non-null assertion hold here.
                event.attachments!!.first().run {
                    sendAttachment(event.id, this)
                }
            } else {
                chatApiClient.addMessage(chatDatastore.getChatId(), event.id, event.body)
                eventDao.updateStatus(event.id, ChatEventStatus.sent)
            }
        } catch (ex: Throwable) {

            // The failed status is written before rethrowing, so the row shows the failure and
            // resendEvent can pick it up again by id.
            eventDao.updateStatus(event.id, ChatEventStatus.failed)
            throw ex
        }
    }

    /**
     * The non-null assertion throws on a null reply before anything is deleted, so the local rows
     * stay and sendEvent marks the event failed.
     */
    private suspend fun sendAttachment(eventId: String, attachment: ChatAttachment) {
        val api = chatApiClient.addAttachment(chatDatastore.getChatId(), attachment)!!

        // Delete pre-creation attachment and corresponding event
        attachmentDao.deleteById(attachment.id)
        // The server reply is saved under whatever id it carries, so the local placeholder rows
        // are removed rather than updated.
        eventDao.deleteById(eventId)

        // Save real data coming from the server
        saveEvent(api, ChatEventStatus.sent)

        // Map the remote attachment id to the local file uri
        api.attachments?.first()?.let {
            // Only the first remote attachment gets the local uri, matching the single attachment
            // that sendEvent uploads.
            attachmentDao.updateLocalUri(it.id, attachment.localUri)
        }
    }

    suspend fun fetchEvent(eventId: String) {
        // A null reply from the server stores nothing and returns quietly.
        val apiEvent = chatApiClient.getChatEvent(eventId) ?: return
        saveEvent(apiEvent, ChatEventStatus.received)
    }

    suspend fun listEvents(): List<ChatEventApi> = chatApiClient.getChatEvents().orEmpty()

    /**
     * The author is saved first, then the row is inserted or updated, so saving the same event
     * twice replaces it.
     */
    fun saveEvent(event: ChatEventApi, status: ChatEventStatus) {
        event.author?.let { userRepository.saveUser(it) }
        val dbEvent = mapper.mapToDb(event, status)
        eventDao.insertOrUpdate(dbEvent)
        if (!event.isTypingEvent) {
            saveEventAttachments(event)
            saveEventUnfurledMedia(event)
        }
    }

    private fun saveEventAttachments(event: ChatEventApi) {
        event.attachments?.run {
            if (isNotEmpty()) {
                insertAttachments(this, event.id)
            }
        }
    }

    private fun insertAttachments(attachments: List<ChatAttachment>, eventId: String) {
        attachments.map {
            mapper.mapToDb(eventId, it)
        }.forEach {
            attachmentDao.insert(it)
        }

        // Storing attachments also calls markEventSent, so an event with one attachment ends with
        // the status that one-argument updateStatus writes, whatever status saveEvent was given.
        markEventSent(eventId)
    }

    /**
     * Rewrites the row stored under oldId with the new id, fields and author. Unlike saveEvent, it
     * stores no unfurled media.
     */
    fun replaceEvent(event: ChatEventApi, status: ChatEventStatus, oldId: String) {
        event.author?.let { userRepository.saveUser(it) }
        val dbEvent = mapper.mapToDb(event, status)
        eventDao.updateIsTypingEvent(dbEvent.id, dbEvent.body, dbEvent.createdAt, dbEvent.type, dbEvent.status, oldId)
        // The author id is written only when the mapped row has one, so a null author keeps the
        // old value.
        dbEvent.authorId?.let { eventDao.updateAuthorId(dbEvent.id, it) }
        saveEventAttachments(event)
    }

    fun deleteEvent(id: String) {
        eventDao.deleteById(id)
    }

    suspend fun resendEvent(id: String) {
        // The API event is rebuilt from the stored row with its author, so the resend uses the
        // row's own id and attachments.
        sendEvent(mapper.mapToApi(eventDao.getEventWithAuthor(id)))
    }

    suspend fun syncEvents() {
        // Sends only the closed event to the server; no local data is read or written.
        chatApiClient.sendBeaconClosedEvent()
    }

    fun clearEvents() {
        eventDao.deleteAll()
    }

    fun hasEvent(id: String): Boolean {
        // True for any count above zero, so duplicate rows under one id still read as true.
        return eventDao.countById(id) > 0
    }

    /**
     * Returns the rows exactly as stored, so the caller decides when to send them.
     */
    fun getWaitingChatCreationEvents(): List<ChatEventDB> =
        eventDao.getEventsByStatus(ChatEventStatus.waitingChatCreation)

    fun markEventSent(eventId: String) {
        eventDao.updateStatus(eventId)
    }

    private fun isUploadPending(status: ChatEventStatus): Boolean {
        // Including failed lets a retry through updateAndSend send the event again.
        return status == ChatEventStatus.toUpload || status == ChatEventStatus.failed
    }

    private fun saveEventUnfurledMedia(event: ChatEventApi) {
        event.unfurledMedia?.run {
            if (isNotEmpty()) {
                Timber.d("saving unfurledMedia contains $size")

                insertUnfurledMedia(this, event.id)
            }
        }
    }

    private fun insertUnfurledMedia(unfurledMedia: List<UnfurledMedia>, eventId: String) {
        unfurledMedia.map {
            mapper.mapToDb(eventId, it)
        }.forEach {
            // Unfurled media are upserted, while attachments use plain insert.
            unfurledMediaDao.upsert(it)
        }

        markEventSent(eventId)
    }

    fun observeEvents(): LiveData<List<EventDao.EventFull>> =
        eventDao.observeAllEventsWithAuthors().getDistinct()

    fun getSubjectEvent() =
        eventDao.getEventsByStatus(ChatEventStatus.subject).firstOrNull()
}
