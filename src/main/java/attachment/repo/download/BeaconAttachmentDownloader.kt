package attachment.repo.download

import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import java.io.File

internal class BeaconAttachmentDownloader(
  private val apiClient: BeaconUiApi,
  private val attachmentHelper: AttachmentManager
) {

  /**
   * Both conversationId and the attachment's own id go to the API; the file is named after
   * attachment.filename.
   */
  suspend fun downloadAttachment(
    conversationId: String,
    attachment: BeaconAttachment
  ): File? {
    val body = apiClient.downloadFile(conversationId, attachment.id)

    return attachmentHelper.saveToTempFile(attachment.filename, body)
  }
}
