package com.melvinia.beacon.internal.chat.model

/**
 * The kind of a chat event. Read from the API and stored in the database by name.
 */
enum class ChatEventType {
    message,
    lineItem,
    isTypingMessage,
    attachment,
    unfurledMedia
}
