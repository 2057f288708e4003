/*
 * Turns a chat media item into an effect that opens a local file, downloading the file first when
 * no local copy is recorded. A download sets the attachment to Downloading in the DAO, fetches the
 * bytes through the API and saves them to a temp file. It then stores the file URI with status
 * Finished, or sets Failed and throws. Each status change also calls markEventSent for the owning
 * event.
 */
package attachment.repo.download

import android.net.Uri
import app.chat.repository.ChatEventRepository
import app.chat.state.ChatEffects
import com.melvinia.beacon.internal.chat.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.chat.model.ChatAttachmentStatus
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.api.BeaconUiApi
import com.melvinia.beacon.internal.ui.common.AttachmentManager
import java.io.File
import java.io.FileNotFoundException

internal class ChatMediaDownloader(
  private val apiClient: BeaconUiApi,
  private val attachmentDao: AttachmentDao,
  private val chatEventRepository: ChatEventRepository,
  private val attachmentHelper: AttachmentManager
) {

  suspend fun resolveMediaUri(data: ChatMediaUi): ChatEffects = with(data) {
    // A stored local URI skips the download entirely.
    localUri?.let { return ChatEffects.OpenLocalFile(it) }

    val attachmentUri = try {
      downloadMedia(attachmentId, name, url, eventId)
    } catch (e: Throwable) {
      // Any failure, including the FileNotFoundException thrown after a failed download, yields
      // Back instead of an open effect.
      return ChatEffects.Back
    }

    return ChatEffects.OpenLocalFile(attachmentUri)
  }

  suspend fun downloadMedia(
    attachmentId: String,
    name: String,
    url: String,
    eventId: String
  ): Uri {
    updateStatus(attachmentId, ChatAttachmentStatus.Downloading, eventId)
    // An exception from the request marks the attachment Failed, so a later tap downloads it again.
    val file = try { downloadFile(url, name) } catch (e: Exception) { null }
    // Both a caught request exception and a null from saveToTempFile end here.
    file ?: run {
      updateStatus(attachmentId, ChatAttachmentStatus.Failed, eventId)
      throw FileNotFoundException()
    }

    val uri = Uri.fromFile(file)
    markFinished(attachmentId, uri, eventId)

    return uri
  }

  private fun markFinished(
    attachmentId: String,
    uri: Uri,
    eventId: String
  ) {
    attachmentDao.updateLocalUri(
      id = attachmentId,
      localUri = uri,
      status = ChatAttachmentStatus.Finished
    )

    chatEventRepository.markEventSent(eventId)
  }

  private fun updateStatus(
    attachmentId: String,
    status: ChatAttachmentStatus,
    eventId: String
  ) {
    attachmentDao.updateStatus(
      id = attachmentId,
      status = status
    )

    chatEventRepository.markEventSent(eventId)
  }

  suspend fun downloadFile(
    fileUrl: String,
    fileName: String
  ): File? {
    val fileResponse = apiClient.getAttachment(fileUrl)
    return attachmentHelper.saveToTempFile(fileName, fileResponse)
  }
}
