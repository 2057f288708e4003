package app.chat.repository

/**
 * Makes the ids of chats, events and attachments created on this device.
 */
interface ChatIdGenerator {
    fun generateId(): String
}
