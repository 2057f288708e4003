package app.notification

/**
 * Ensures the notification channels exist before a notification is posted.
 */
internal interface NotificationChannelsCreator {

    fun createChannels()
}

/**
 * Below API 26 there are no notification channels, so nothing is created.
 */
internal class NoOpNotificationChannelsCreator : NotificationChannelsCreator {

    override fun createChannels() {
    }
}
