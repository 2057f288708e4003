package app.notification

/**
 * Takes a Beacon push payload; returns false when no handler takes it.
 */
internal interface PushMessageHandler {

    fun route(data: Map<String, String>): Boolean
}
