package com.melvinia.beacon.internal.chat.model

/**
 * Who wrote an event. Read from the API ("type" of a user) and stored in the database by name.
 */
enum class AuthorType {
    unknown,
    customer,
    agent,
    system
}
