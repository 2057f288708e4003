package com.melvinia.beacon.internal.chat.data.local.db

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Embedded
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Relation
import androidx.room.Update
import com.melvinia.beacon.internal.chat.extensions.nowUTC
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import org.threeten.bp.OffsetDateTime
import timber.log.Timber

@Dao
internal interface EventDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(event: ChatEventDB)

    @Update(onConflict = OnConflictStrategy.ABORT)
    fun update(event: ChatEventDB)

    @Query(
        "UPDATE Event SET" +
            " id=:newId," +
            "body=:body," +
            " created_at=:createdAt," +
            "type=:type," +
            "status=:status," +
            "isUpdatingATypingEvent=:isUpdatingATypingEvent " +
            "WHERE id=:oldId"
    )
    /**
     * Rewrites the primary key from oldId to newId together with the content.
     * isUpdatingATypingEvent is set to true unless a caller passes false.
     */
    fun updateIsTypingEvent(
        newId: String,
        body: String?,
        createdAt: OffsetDateTime,
        type: ChatEventType,
        status: ChatEventStatus,
        oldId: String,
        isUpdatingATypingEvent: Boolean = true
    )

    /**
     * Inserts the provided event
     * If an event with the same unique id already exist, it will update the event instead
     */
    fun insertOrUpdate(entity: ChatEventDB) {
        // Insert first. A row with the same id makes the ABORT insert throw
        // SQLiteConstraintException, and the row is then updated in place. Each step has its own
        // transaction: a failed insert inside an outer one would roll the update back with it.
        try {
            insert(entity)
        } catch (e: SQLiteConstraintException) {
            Timber.d("Updating $entity")
            update(entity)
        }
    }

    @Query(
        "DELETE FROM Event"
    )
    /**
     * UnfurledMedia rows go with their events through ON DELETE CASCADE.
     */
    fun deleteAll()

    @Query(
        "select COUNT(id) from Event where id = :id"
    )
    fun countById(id: String): Int

    @Query(
        "select  Event.* from Event" +
            " where status = :status"
    )
    fun getEventsByStatus(status: ChatEventStatus): List<ChatEventDB>

    @Query(
        "DELETE FROM Event WHERE id=:id"
    )
    fun deleteById(id: String)

    /**
     * Author columns carry a prefix so User.id does not clash with Event.id. Room fills the
     * relations with separate queries on event_id; an EventFull built by hand has none. The author
     * is null for an event stored without one, as the outer join then finds no user.
     */
    data class EventFull(
        @Embedded
        val event: ChatEventDB,
        @Embedded(prefix = "user_")
        val author: UserEntity?
    ) {
        @Relation(parentColumn = "id", entityColumn = "event_id")
        var attachments: List<AttachmentDB> = emptyList()

        @Relation(parentColumn = "id", entityColumn = "event_id")
        var unfurledMedia: List<UnfurledMediaEntity> = emptyList()

        // The relations count too, so a list whose events only gained attachments or previews differs.
        override fun equals(other: Any?) = other is EventFull && event == other.event && author == other.author &&
            attachments == other.attachments && unfurledMedia == other.unfurledMedia

        override fun hashCode() = listOf(event, author, attachments, unfurledMedia).hashCode()
    }

    /**
     * The user_ aliases must match the "user_" prefix on EventFull.author. A new UserEntity column
     * needs an alias here and in observeAllEventsWithAuthors.
     */
    @Query(
        "select Event.*, User.id as user_id, User.displayName as user_displayName, User.initials as user_initials," +
            " User.type as user_type, User.photo as user_photo" +
            " from Event LEFT OUTER JOIN User ON Event.author_id = User.id" +
            " where Event.id = :eventId"
    )
    fun getEventWithAuthor(eventId: String): EventFull

    /**
     * Rows are ordered by SQLite's datetime() of created_at, which brings the stored values to
     * UTC, so the order is by time rather than by the raw stored text.
     */
    @Query(
        "select Event.*, User.id as user_id, User.displayName as user_displayName, User.initials as user_initials," +
            " User.type as user_type, User.photo as user_photo" +
            " from Event LEFT OUTER JOIN User ON Event.author_id = User.id" +
            " ORDER BY datetime(Event.created_at)"
    )
    fun observeAllEventsWithAuthors(): LiveData<List<EventFull>>

    /**
     * Returns the number of rows changed, which is 0 when no event has that id.
     */
    @Query("UPDATE Event SET status=:status WHERE id=:eventId")
    fun updateStatus(eventId: String, status: ChatEventStatus = ChatEventStatus.sent): Int

    @Query("UPDATE Event SET author_id=:authorId WHERE id=:eventId")
    fun updateAuthorId(eventId: String, authorId: Long): Int

    @Query("UPDATE Event SET updated_at=:updatedAt WHERE id=:eventId")
    fun updateLastModified(
        eventId: String,
        updatedAt: OffsetDateTime = nowUTC()
    )

    /**
     * Events with a NULL author_id are also left out, because NULL != 1 is not true in SQL.
     */
    @Query(
        "select COUNT(id) from Event where type = :type and (status=:received or " +
            "status=:sent) and author_id != :systemAuthorId"
    )
    /**
     * The default systemAuthorId of 1 matches the id from UserPresets.createHelpBotUser.
     */
    fun countSendOrReceivedMessagesNotFromHelpbot(
        type: ChatEventType = ChatEventType.message,
        received: ChatEventStatus = ChatEventStatus.received,
        sent: ChatEventStatus = ChatEventStatus.sent,
        systemAuthorId: Long = 1
    ): Int
}
