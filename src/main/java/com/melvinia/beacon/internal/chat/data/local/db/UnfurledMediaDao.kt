package com.melvinia.beacon.internal.chat.data.local.db

import android.database.sqlite.SQLiteConstraintException
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Transaction
import timber.log.Timber

@Dao
internal interface UnfurledMediaDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(entity: UnfurledMediaEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrReplace(entity: UnfurledMediaEntity)

    /**
     * Inserts or replaces the provided unfurled
     * If an unfurled with the same unique combination of (eventId and url) already exist, it will be replaced
     */
    @Transaction
    fun upsert(entity: UnfurledMediaEntity) {
        // If the pair (event_id, url) already exists, the ABORT insert throws. The REPLACE insert
        // then deletes that row and writes this one, all inside a single transaction.
        try {
            insert(entity)
        } catch (e: SQLiteConstraintException) {
            Timber.d("Updating $entity")
            insertOrReplace(entity)
        }
    }
}
