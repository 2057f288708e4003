package com.melvinia.beacon.internal.core.model

/**
 * The beacon configuration. Every field has a default, so BeaconConfig() is the empty config
 * kept before the first load, and fields missing from the JSON keep their defaults.
 */
data class BeaconConfig(
    val id: String = "",
    val display: Display = Display(),
    val docsEnabled: Boolean = false,
    val messagingEnabled: Boolean = false,
    val messaging: Messaging = Messaging(),
    val labels: Labels = Labels()
) {

    /**
     * A config is usable once it names its beacon and carries a colour.
     */
    fun isValid(): Boolean = id.isNotEmpty() && display.color.isNotEmpty()

    /**
     * chat is absent from most configs; then the chat defaults apply.
     */
    data class Messaging(
        val authType: BeaconAuthType = BeaconAuthType.basic,
        val chatEnabled: Boolean = false,
        val contactForm: BeaconContactForm = BeaconContactForm(),
        val chat: ChatConfig? = null
    )
}
