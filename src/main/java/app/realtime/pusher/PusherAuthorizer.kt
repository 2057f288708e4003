/*
 * Supplies Pusher channel auth tokens by calling PusherAuthenticator while blocking the calling
 * thread. It records channels whose token came back null or empty, and callers use hasFailures and
 * clearFailures to check and reset that record.
 */
package app.realtime.pusher

import app.chat.events.PusherAuthenticator
import com.pusher.client.Authorizer
import kotlinx.coroutines.runBlocking
import timber.log.Timber

internal class PusherAuthorizer(
    private val authUseCase: PusherAuthenticator
) : Authorizer {
    /**
     * A channel that fails repeatedly is appended each time, so duplicates can build up until
     * clearFailures.
     */
    private val failedChannels = mutableListOf<String>()

    /**
     * Blocks until the auth token is fetched; channels whose token could not be
     * obtained are recorded as failures.
     */
    override fun authorize(channelName: String?, socketId: String?): String {
        return runBlocking {
            val authToken = authUseCase.pusherAuth(channelName, socketId)
            recordAuthFailure(channelName, authToken)
            // A null token is returned as an empty string, because Authorizer must return a
            // String.
            authToken ?: ""
        }
    }

    private fun recordAuthFailure(channelName: String?, authToken: String?) {
        // A failure with a null or empty channel name is not recorded.
        if (authToken.isNullOrEmpty() && !channelName.isNullOrEmpty()) {
            Timber.i("failed to get authToken for $channelName")
            failedChannels.add(channelName)
        }
    }

    fun hasFailures() = failedChannels.isNotEmpty()

    fun clearFailures() = failedChannels.clear()
}
