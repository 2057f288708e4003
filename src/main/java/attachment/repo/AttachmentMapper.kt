/*
 * Converts URI strings into AttachmentResult entries. Each string is parsed, URIs of other schemes
 * are dropped, and each kept URI is wrapped with a document source.
 */
package attachment.repo

import android.content.Context
import android.net.Uri
import app.ui.state.AttachmentResult
import app.storage.document.compat.DocumentFileCompat as Attachment
import com.melvinia.beacon.internal.ui.extensions.isContentScheme
import com.melvinia.beacon.internal.ui.extensions.isFileScheme
import java.io.File

internal class AttachmentMapper(private val context: Context) {

  private fun createSource(
    uri: Uri
  ): Attachment? = when (uri.scheme) {
    "content" -> Attachment.fromSingleUri(context, uri)
    "file" -> Attachment.fromFile(File(uri.path!!))
    else -> null
  }

  fun toAttachments(uriStrings: List<String>): List<AttachmentResult> {
    return uriStrings
      .map { Uri.parse(it) }
      .filter { it.isContentScheme() || it.isFileScheme() }
      .map { uri ->
        val url = uri.toString()
        // The !! relies on createSource returning a source for every URI the filter keeps; a null
        // here throws NullPointerException.
        val source = createSource(uri)!!

        AttachmentResult(
          url = url,
          data = source
        )
      }
  }
}
