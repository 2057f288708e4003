package attachment.repo

import app.ui.state.AttachmentResult
import com.melvinia.beacon.internal.ui.api.BeaconUiApi

internal class AttachmentUploader(private val apiClient: BeaconUiApi) {

  // Uploads each attachment in order and returns the strings the API gives back. Throws an AttachmentException for the first attachment whose upload fails.
  suspend fun uploadAttachments(attachments: List<AttachmentResult>): List<String> {
    return attachments.map { attachment ->
      try {
        apiClient.uploadAttachment(attachment)
      } catch (t: Throwable) {
        // Ends the map, so attachments after the failing one are never uploaded; the original
        // cause is not kept.
        throw AttachmentException(attachment)
      }
    }
  }
}
