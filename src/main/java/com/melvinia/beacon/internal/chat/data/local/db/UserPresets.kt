/*
 * Builds the fixed user rows for the local customer and for the helpbot, each with an empty
 * display name.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import com.melvinia.beacon.internal.chat.model.AuthorType

internal class UserPresets {
    internal companion object {
        /**
         * Long.MAX_VALUE as the id keeps this row apart from the helpbot's id of 1.
         */
        fun createCustomerUser(): UserEntity {
            return UserEntity(
                id = Long.MAX_VALUE, type = AuthorType.customer, displayName = "", initials = "PH"
            )
        }

        /**
         * Id 1 matches the systemAuthorId default, which EventDao's message count leaves out.
         */
        fun createHelpBotUser(): UserEntity {
            return UserEntity(
                id = 1, type = AuthorType.system, displayName = "", initials = "HB"
            )
        }
    }
}
