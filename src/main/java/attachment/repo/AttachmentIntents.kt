package attachment.repo

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

object AttachmentIntents {
  fun createViewIntent(
    context: Context,
    attachment: File
  ): Intent {
    val appContext = context.applicationContext
    // The authority must match a FileProvider declared for this package, or getUriForFile throws
    // IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${appContext.packageName}.hs.beacon.attachmentsProvider", attachment)
    val extension = uri.toString().let { MimeTypeMap.getFileExtensionFromUrl(it) }
    val type = (MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "")
      .takeIf { it.isNotEmpty() }
      ?: "*/*"

    return Intent(Intent.ACTION_VIEW).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      setDataAndType(uri, type)
    }
  }
}
