/*
 * Room access to the stored chat row: insert or replace it, update it, find it by id, set its
 * agent id, and load it together with a count of unsent events.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.melvinia.beacon.internal.chat.model.ChatEventStatus

@Dao
internal interface ChatEnvelopeDao {

    /**
     * REPLACE overwrites an existing row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(chat: ChatEnvelopeDB)

    @Update
    fun update(chat: ChatEnvelopeDB)

    @Query("SELECT * FROM Chat WHERE id = :chatId")
    fun findById(chatId: String): ChatEnvelopeDB?

    @Query("UPDATE Chat SET agent_id = :agentId WHERE id = :chatId")
    fun updateAgentId(agentId: Long, chatId: String)

    /**
     * Events belong to the one current chat, so every event still to upload or waiting for the
     * chat to be created counts.
     */
    @Query(
        "SELECT Chat.*, (SELECT COUNT(id) FROM Event WHERE status = :toUpload OR status = :waitingChatCreation)" +
            " AS unsentEvents FROM Chat WHERE Chat.id = :chatId"
    )
    /**
     * The defaults bind the two pending event statuses, so callers pass only the chat id. A
     * missing chat row gives null.
     */
    fun loadChatRecord(
        chatId: String,
        toUpload: ChatEventStatus = ChatEventStatus.toUpload,
        waitingChatCreation: ChatEventStatus = ChatEventStatus.waitingChatCreation
    ): ChatRecord?
}
