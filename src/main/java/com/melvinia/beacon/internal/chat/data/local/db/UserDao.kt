package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface UserDao {
    /**
     * Users are saved again whenever they show up, so a stored row is replaced by the newer one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(user: UserEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(users: List<UserEntity>)

    @Query("SELECT * FROM User WHERE id = :id")
    fun findById(id: Long): UserEntity
}
