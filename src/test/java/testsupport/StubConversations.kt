package testsupport

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Creates a conversation on the stand-in server for the customer with this email, as the contact
 * form posts it; returns its id.
 */
fun postConversation(serverUrl: String, beaconId: String, email: String, subject: String): String {
    val body = RequestBody.create(MediaType.parse("application/json"), """{"subject":"$subject","message":"About $subject"}""")
    val request = Request.Builder().url("${serverUrl}v1/$beaconId/conversations")
        .header("Authorization", "Beacon Email=$email,DeviceId=test-device").post(body).build()
    return OkHttpClient().newCall(request).execute().use { it.header("Resource-ID")!! }
}
