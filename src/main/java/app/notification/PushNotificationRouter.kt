/*
 * Sends a push payload to the first handler that claims it, conversation before chat. It returns
 * that handler's result, or false when neither handler can take it.
 */
package app.notification

import app.chat.notification.ChatPushHandler
import app.conversation.notification.ConversationPushHandler

/**
 * Routes push messages to the appropriate handler based on payload.
 */
internal class PushNotificationRouter(
    private val convoPushMsgHandler: ConversationPushHandler,
    private val chatPushMsgHandler: ChatPushHandler
) : PushMessageHandler {

    override fun route(data: Map<String, String>): Boolean {
        return when {
            // A payload that both handlers accept goes only to the conversation handler.
            convoPushMsgHandler.canHandle(data) -> convoPushMsgHandler.handle(data)
            chatPushMsgHandler.canHandle(data) -> chatPushMsgHandler.handle(data)
            else -> false
        }
    }
}
