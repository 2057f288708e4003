/*
 * Defines the User table row for an event author, keyed by id. Fields left unset default to the
 * unknown type and null text.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.melvinia.beacon.internal.chat.model.AuthorType

@Entity(tableName = "User")
internal data class UserEntity(
    @PrimaryKey val id: Long,
    val type: AuthorType = AuthorType.unknown,
    val displayName: String? = null,
    var initials: String? = null,
    var photo: String? = null
) {
    /**
     * Prints the row under the label UserDB and lists every field.
     */
    override fun toString(): String {
        return "UserDB(id=$id, type=$type, displayName=$displayName, initials=$initials, photo=$photo)"
    }
}
