/*
 * Holds one fetched page of previews, whether more pages exist, and whether it was page one.
 */
package com.melvinia.beacon.internal.ui.domain.conversations.usecase

import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview

internal data class ConversationsResult(
    val conversations: List<BeaconConversationPreview>,
    val hasMorePages: Boolean,
    val initLoad: Boolean
)
