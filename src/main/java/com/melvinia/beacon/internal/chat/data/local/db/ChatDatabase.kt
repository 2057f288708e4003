/*
 * Defines the Room database chatDB with five entity tables and the converters their column types
 * need, and shares one instance per process. getInstance builds it lazily with double-checked
 * locking. On first creation, a callback queues the insertion of the two preset users on the
 * single-thread executor. resetDatabase wipes every table and reinserts those users, so they exist
 * again after a reset.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version without a migration drops and recreates every table, because of
 * fallbackToDestructiveMigration, and all stored chats are lost.
 */
@Database(
    version = 6,
    entities = [
        UserEntity::class,
        ChatEventDB::class,
        AttachmentDB::class,
        ChatEnvelopeDB::class,
        UnfurledMediaEntity::class
    ],
    exportSchema = false
)
@TypeConverters(
    OffsetDateTimeConverter::class,
    ChatEventTypeConverter::class,
    ChatEventStatusConverter::class,
    AuthorTypeConverter::class,
    UriConverter::class,
    AttachmentStatusConverter::class
)
internal abstract class ChatDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun eventDao(): EventDao
    abstract fun attachmentDao(): AttachmentDao
    abstract fun unfurledMediaDao(): UnfurledMediaDao
    abstract fun chatEnvelopeDao(): ChatEnvelopeDao
    /**
     * Runs on the caller's thread. Room rejects clearAllTables on the main thread.
     */
    fun resetDatabase() {
        clearAllTables()
        insertPresetUsers()
    }

    private fun insertPresetUsers() {
        userDao().insert(
            listOf(
                UserPresets.createHelpBotUser(),
                UserPresets.createCustomerUser()
            )
        )
    }

    companion object {
        @Volatile
        private var instance: ChatDatabase? = null

        fun getInstance(context: Context): ChatDatabase =
            instance ?: synchronized(this) {
                // The second check inside the lock makes two threads that both passed the first
                // null check build only one database.
                instance ?: buildDatabase(context).also { instance = it }
            }

        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(
                context.applicationContext,
                ChatDatabase::class.java, "chatDB"
            ).fallbackToDestructiveMigration()
                .addCallback(object : RoomDatabase.Callback() {
                    // Seeds the preset users off the main thread once the database is created
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        execute {
                            getInstance(context).insertPresetUsers()
                        }
                    }
                })
                .build()
    }
}
