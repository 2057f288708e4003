/*
 * Answers a realtime channel authorization request: the chat data source authorizes the channel
 * for the socket, and the first result's data is serialized to JSON with Moshi. Missing arguments,
 * a non-200 status, an empty result or a RuntimeException all yield an empty string.
 */
package app.chat.events

import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.model.RealtimeChannelApi
import com.melvinia.beacon.internal.chat.model.RealtimeChannelDataApi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import timber.log.Timber

internal class PusherAuthenticator(
    private val chatApiClient: ChatDataSource,
    moshi: Moshi = Moshi.Builder().build()
) {
    private val dataAdapter: JsonAdapter<RealtimeChannelDataApi> =
        moshi.adapter(RealtimeChannelDataApi::class.java)

    private fun toChannelDataJson(map: Map<String, RealtimeChannelApi>): String {
        if (map.isNotEmpty()) {
            // Only the first map value is read; any other entries are ignored.
            val mapEntryValue = map.values.first()
            if (mapEntryValue.status == 200) {
                return dataAdapter.toJson(mapEntryValue.data)
            }
        }
        return ""
    }

    suspend fun pusherAuth(channelName: String?, socketId: String?): String {
        if (channelName.isNullOrEmpty() || socketId.isNullOrEmpty()) {
            Timber.e("Auth API not called as channelName or socketId cannot be null.")
        } else {
            try {
                // A null map is treated as empty, giving an empty string.
                return toChannelDataJson(chatApiClient.authorizeRealtimeChannels(channelName, socketId).orEmpty())
            } catch (e: RuntimeException) {
                Timber.e(e, "Error during pusherAuth: ${e.message}")
            }
        }
        return ""
    }

    companion object
}
