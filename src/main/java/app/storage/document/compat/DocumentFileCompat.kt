/*
 * Wraps a picked file, given as a content uri or a disk file, as a name, a MIME type, a size and a
 * function that opens its stream. The two factories read the metadata once, when the object is
 * built. source opens a single stream lazily, and copyTo reads that stream and closes it, so each
 * instance copies only once. canRead opens a separate stream of its own and closes it straight
 * away.
 */
package app.storage.document.compat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * A picked file, read through the content resolver (content uris) or straight from disk (files).
 * Name, MIME type and size are read once, when it is created.
 */
internal class DocumentFileCompat private constructor(
    val name: String,
    val type: String,
    val size: Long,
    private val open: () -> InputStream?
) {

    /**
     * The file's content, opened on first use and closed by copyTo; null when it cannot be read.
     */
    val source: InputStream? by lazy {
        // Both failures when opening become null, so copyTo reports them as one IOException that
        // names the file.
        try {
            open()
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    }

    fun length(): Long = size

    fun canRead(): Boolean =
        try {
            // Opens a fresh stream only to test it, and use closes it at once. A null stream
            // counts as unreadable, and the lazy source is left untouched.
            open()?.use { true } ?: false
        } catch (e: IOException) {
            false
        } catch (e: SecurityException) {
            false
        }

    @Throws(IOException::class)
    fun copyTo(target: File) {
        val input = source ?: throw IOException("Cannot read $name")
        // use closes the input even if the copy throws. outputStream creates the target or
        // overwrites it from the start.
        input.use { stream ->
            target.outputStream().use { stream.copyTo(it) }
        }
    }

    companion object {
        private const val DEFAULT_MIME_TYPE = "application/octet-stream"

        /**
         * Takes the display name and size from the first row of the openable columns. The type
         * comes from the resolver, with a guess from the file name as a fallback.
         */
        fun fromSingleUri(context: Context, uri: Uri): DocumentFileCompat {
            val resolver = context.contentResolver
            var name: String? = null
            var size = 0L
            // query can return null, and the cursor can be empty. In either case name stays null
            // and size stays 0.
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(0)
                        // A null SIZE column also leaves size at 0, so 0 can mean unknown as well
                        // as empty.
                        if (!cursor.isNull(1)) size = cursor.getLong(1)
                    }
                }
            // Falls back in order. With no display name and a uri ending in doc.pdf, the name is
            // doc.pdf. With neither, the name is empty.
            val fileName = name ?: uri.lastPathSegment ?: ""
            val type = resolver.getType(uri) ?: mimeTypeOf(fileName)
            // The lambda keeps the resolver and the uri, so each call to open asks the resolver
            // for a new stream.
            return DocumentFileCompat(fileName, type, size) { resolver.openInputStream(uri) }
        }

        fun fromFile(file: File): DocumentFileCompat =
            DocumentFileCompat(file.name, mimeTypeOf(file.name), file.length()) { FileInputStream(file) }

        /**
         * The extension is the text after the last dot, in lower case. Report.PDF looks up pdf. A
         * name with no dot looks up an empty extension, and anything unmapped gets the
         * octet-stream default.
         */
        private fun mimeTypeOf(fileName: String): String =
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
                ?: DEFAULT_MIME_TYPE
    }
}
