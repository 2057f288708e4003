package com.melvinia.beacon.internal.ui.model

/**
 * A reply to one of the user's conversations; opens that conversation when tapped.
 */
internal data class BeaconConversationReplyNotification(
    val conversationId: String,
    val title: String?,
    val body: String?
) : BeaconNotification() {

    companion object {
        const val ACTION = "BEACON_CONVERSATION_REPLY"

        fun isConversationReply(data: Map<String, String>): Boolean = data[KEY_ACTION] == ACTION

        fun from(data: Map<String, String>) = BeaconConversationReplyNotification(
            conversationId = data["conversation_id"].orEmpty(),
            title = data["title"],
            body = data["body"]
        )
    }
}
