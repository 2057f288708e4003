package com.melvinia.beacon.internal.ui.common

import android.net.Uri
import app.storage.document.compat.DocumentFileCompat
import app.ui.state.AttachmentResult
import com.melvinia.beacon.internal.ui.extensions.extension
import com.melvinia.beacon.internal.ui.extensions.isValidExtension
import com.melvinia.beacon.internal.ui.extensions.nameWithExtension
import com.melvinia.beacon.internal.ui.model.AttachmentError
import com.melvinia.beacon.internal.ui.model.FileTooLarge
import com.melvinia.beacon.internal.ui.model.IOError
import com.melvinia.beacon.internal.ui.model.InvalidExtension
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Okio

internal class AttachmentManager(
  private val fileSystem: AttachmentFileHelper,
  private val stringResolver: BeaconStrings
) {

  internal fun saveToTempFile(filename: String, body: ResponseBody): File {
    val cacheDirectory = fileSystem.cacheDirectory
    val beaconDirectory = fileSystem.createBeaconDirectory(cacheDirectory)

    // Split at the last dot: "a.b.pdf" gives prefix "a.b" and suffix ".pdf", so the file opens with
    // the type of its real extension. A name without a dot gets suffix ".". File.createTempFile
    // refuses a prefix shorter than three characters, so a short one ("w9") is padded.
    val fileSplit = listOf(filename.substringBeforeLast('.').padEnd(3, '_'), filename.substringAfterLast('.', ""))
    val tempFile = File.createTempFile(fileSplit[0], ".${fileSplit[1]}", beaconDirectory)
    val source = body.source()
    val sink = Okio.buffer(Okio.sink(tempFile))

    // Reads up to 8192 bytes at a time until read returns -1, emitting each chunk so memory use
    // stays bounded. Both ends are closed even when a read or write fails.
    try {
      while (source.read(sink.buffer(), 8192) > -1) sink.emit()

      sink.flush()
    } finally {
      sink.close()
      source.close()
    }

    return tempFile
  }

  suspend fun resolveLocalCopy(uri: Uri): AttachmentResult {
    val attachment = fileSystem.getDocumentFile(uri)
    // Validates first, so an oversized or wrong-type file is never copied.
    validateAttachment(attachment)
    try {
      val newUri = fileSystem.copyUriToTempFile(uri)
      return AttachmentResult(newUri.toString(), attachment)
    } catch (e: IOException) {
      throw IOError(stringResolver.attachmentErrorText)
    }
  }

  fun createFormPart(
    fileUri: Uri,
    name: String?,
    formDataName: String = UPLOAD_PAYLOAD_NAME
  ): MultipartBody.Part {
    val file = fileSystem.getDocumentFile(fileUri)

    val fileName = name ?: file.nameWithExtension()
    val path = fileUri.path

    // A null path or an unreadable file fails before any request body is built.
    if (path == null || !file.canRead())
      throw FileNotFoundException("Could not read attachment $fileName")

    val mimeType = file.type
    val requestFile = createRequestBody(path, mimeType)
    return MultipartBody.Part.createFormData(formDataName, fileName, requestFile)
  }

  fun clearCache() = fileSystem.resetBeaconDirectory()

  private fun createRequestBody(path: String, mimeType: String): RequestBody {
    val file = File(path)
    return RequestBody.create(MediaType.parse(mimeType), file)
  }

  @Throws(AttachmentError::class)
  private fun validateAttachment(attachment: DocumentFileCompat) {
    try {
      if (attachment.length() > MAX_ATTACHMENT_LENGTH) {
        throw FileTooLarge(stringResolver.attachmentSizeErrorText, attachment)
      }

      if (!attachment.isValidExtension()) {
        throw InvalidExtension(
            stringResolver.getInvalidAttachmentExtensionMessage(attachment.extension()), attachment)
      }
    } catch (error: AttachmentError) {
      throw error
    } catch (error: Exception) {
      // Any other failure, such as length() throwing, becomes a generic IOError.
      throw IOError(stringResolver.attachmentErrorText)
    }
  }

  companion object {
    // 10 MB
    private const val MAX_ATTACHMENT_LENGTH = 10485760L
    private const val UPLOAD_PAYLOAD_NAME = "attachments[]"
  }
}
