package com.melvinia.beacon.internal.ui.model

/**
 * A support agent as the agents list and conversation participants show them.
 */
internal data class BeaconAgent(
    val name: String = "",
    val initials: String = "",
    val image: String? = null
)

internal data class BeaconAgentsApi(val items: List<BeaconAgent> = emptyList())
