package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.BeaconPaging

/**
 * A conversation with its first page of threads.
 */
internal data class BeaconConversation(
    val subject: String? = null,
    val threads: BeaconConversationThreadsApi = BeaconConversationThreadsApi()
)

internal data class BeaconConversationThreadsApi(
    val items: List<BeaconConversationThread> = emptyList(),
    val paging: BeaconPaging = BeaconPaging()
)

/**
 * One message of a conversation; body is HTML.
 */
internal data class BeaconConversationThread(
    val createdAt: String = "",
    val body: String? = null,
    val createdBy: BeaconPreviousMessageCreatedBy? = null,
    val attachments: List<BeaconAttachment> = emptyList()
)
