package attachment.repo.download

import com.melvinia.beacon.internal.ui.api.BeaconApiService2
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import java.io.File

internal class BeaconAttachmentDownloader(
  private val apiClient: BeaconApiService2,
  private val attachmentHelper: AttachmentManager
) {

  /**
   * Both attachmentId and the attachment's own id go to the API; the file is named after
   * attachment.filename.
   */
  suspend fun downloadAttachment(
    attachmentId: String,
    attachment: BeaconAttachment
  ): File? {
    val id = attachment.id
    val downloader = apiClient.downloadFile(attachmentId, id)

    return attachmentHelper.saveToTempFile(attachment.filename, downloader)
  }
}
