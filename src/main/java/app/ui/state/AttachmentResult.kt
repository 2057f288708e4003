package app.ui.state

import android.net.Uri
import app.storage.document.compat.DocumentFileCompat

/**
 * A picked file ready to upload: url is the uri (as text) of its local copy, data the file read
 * from that uri. The url also serves as the id, since every copy has its own file.
 */
internal data class AttachmentResult(
    val url: String,
    val data: DocumentFileCompat
) {
    val id: String get() = url

    val fileName: String? get() = data.name

    fun getOriginalUriAsUri(): Uri = Uri.parse(url)
}
