package com.melvinia.beacon.internal.chat.model

/**
 * The local download state of an attachment. Stored in the database by name.
 */
enum class ChatAttachmentStatus {
    Downloading,
    Failed,
    Finished
}
