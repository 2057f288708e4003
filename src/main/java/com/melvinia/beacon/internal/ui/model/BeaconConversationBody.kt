package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

/**
 * Body of a new conversation from the contact form; attachments are uploaded attachment ids.
 */
internal data class BeaconConversationBody(
    val name: String,
    val subject: String,
    val message: String,
    val customFields: List<BeaconCustomFieldValue>,
    val attachments: List<String>,
    val timelineEvents: List<TimelineEventApi>,
    val clientHeaders: Map<String, String>
)

internal data class BeaconConversationReplyBody(
    val message: String,
    val attachmentIds: List<String>
)
