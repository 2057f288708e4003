package com.melvinia.beacon.internal.ui.model

/**
 * A conversation with its first page of threads, and whether a reply draft is saved for it.
 */
internal data class BeaconConversationUI(
    val subject: String,
    val hasMoreThreads: Boolean,
    val threads: List<BeaconThreadUI>,
    val hasDraft: Boolean
)
