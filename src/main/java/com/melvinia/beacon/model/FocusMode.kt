package com.melvinia.beacon.model

/**
 * Which side of the home screen leads: answers (self service), both, or asking first.
 */
enum class FocusMode {
    SELF_SERVICE,
    NEUTRAL,
    ASK_FIRST
}
