/*
 * Moshi shapes for conversation list responses. Every property has a default, so a field missing
 * from the JSON keeps that default instead of becoming null.
 */
package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.BeaconPaging
import com.squareup.moshi.Json

/**
 * One page of the user's conversations.
 */
internal data class BeaconConversationsApi(
    val items: List<BeaconConversationPreview> = emptyList(),
    val paging: BeaconPaging = BeaconPaging()
)

internal data class BeaconConversationPreview(
    val id: String = "",
    val threadCount: Int = 0,
    val subject: String? = null,
    val firstThread: BeaconConversationThreadPreview? = null,
    val lastThread: BeaconConversationThreadPreview? = null,
    @field:Json(name = "participants") val agents: List<BeaconAgent> = emptyList()
)

internal data class BeaconConversationThreadPreview(
    val preview: String = "",
    val createdAt: String = "",
    val createdBy: BeaconPreviousMessageCreatedBy? = null
)

internal data class BeaconConversationsCountApi(val count: Int = 0)
