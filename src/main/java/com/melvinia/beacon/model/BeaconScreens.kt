package com.melvinia.beacon.model

/**
 * The screen BeaconActivity.open starts on. DEFAULT is the home screen; ARTICLE_SCREEN takes the
 * article id as its first argument.
 */
enum class BeaconScreens {
    DEFAULT,
    ARTICLE_SCREEN,
    CONTACT_FORM_SCREEN,
    CHAT,
    PREVIOUS_MESSAGES
}
