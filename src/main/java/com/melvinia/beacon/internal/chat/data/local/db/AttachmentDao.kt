/*
 * Blocking Room calls that write Attachment rows. The builder in ChatDatabase does not allow
 * main-thread queries, so callers must run these off the main thread.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.net.Uri
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.melvinia.beacon.internal.chat.model.ChatAttachmentStatus

@Dao
internal interface AttachmentDao {
    /**
     * REPLACE deletes any existing row with the same id before inserting this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(attachment: AttachmentDB)

    @Query("DELETE FROM Attachment WHERE id=:id")
    fun deleteById(id: String)

    @Query("UPDATE Attachment SET status=:status where id=:id")
    fun updateStatus(id: String, status: ChatAttachmentStatus)

    /**
     * status defaults to Finished, so saving a local copy also marks the attachment done unless
     * the caller passes another status.
     */
    @Query("UPDATE Attachment SET local_uri=:localUri, status=:status where id=:id")
    fun updateLocalUri(
        id: String,
        localUri: Uri?,
        status: ChatAttachmentStatus = ChatAttachmentStatus.Finished
    )
}
