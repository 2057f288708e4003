/*
 * Supplies chat ids as random version 4 UUID strings, a fresh value per call.
 */
package app.chat.repository

import java.util.UUID

class UuidChatIdGenerator : ChatIdGenerator {
    override fun generateId(): String = UUID.randomUUID().toString()
}
