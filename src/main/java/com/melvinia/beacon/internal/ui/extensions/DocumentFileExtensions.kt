package com.melvinia.beacon.internal.ui.extensions

import android.webkit.MimeTypeMap
import app.storage.document.compat.DocumentFileCompat

/**
 * Lowercase extensions a picked file may have to be attached.
 */
private val validAttachmentExtensions = listOf(
    "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic",
    "pdf", "txt", "csv", "rtf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp",
    "zip", "mp3", "mp4", "mov", "m4a", "wav"
)

/**
 * The display name, with the extension of the MIME type added when the name has none.
 */
internal fun DocumentFileCompat.nameWithExtension(): String {
  if (name.substringAfterLast('.', "").isNotEmpty()) return name
  val typeExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
  return if (typeExtension.isNullOrEmpty()) name else "$name.$typeExtension"
}

/**
 * The extension, without the dot; "" when neither the name nor the MIME type gives one.
 */
internal fun DocumentFileCompat.extension(): String = nameWithExtension().substringAfterLast('.', "")

internal fun DocumentFileCompat.isValidExtension(): Boolean =
  nameWithExtension().isExtensionValid(validAttachmentExtensions)
