package com.melvinia.beacon.internal.chat.model

/**
 * Where an event stands between the device and the server. Stored in the database by name, so the
 * constants must not be renamed.
 */
enum class ChatEventStatus {
    toUpload,
    received,
    sent,
    failed,
    localOnly,
    waitingChatCreation,
    subject
}
