/*
 * Copies a document Uri into a temporary file under the app's files directory and returns a file
 * Uri to that copy. copyUriToTempFile first persists access through UriPermissionHelper, then
 * resolves the Uri with getDocumentFile, checks it has a source, and copies it into the beacon
 * directory from createBeaconDirectory. resetBeaconDirectory empties that same directory, so it
 * clears copies made earlier.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.Context
import android.net.Uri
import app.storage.document.compat.DocumentFileCompat
import com.melvinia.beacon.internal.ui.extensions.extension
import com.melvinia.beacon.internal.ui.extensions.isContentScheme
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

internal class AttachmentFileHelper(
    private val context: Context,
    private val permissions: UriPermissionHelper
) {

    val cacheDirectory get() = context.cacheDir

    fun getFilesDir() = context.filesDir

    /**
     * Creates beacon/ under parentFolder when it is absent, ignoring the mkdir result, then
     * deletes each listed entry, so an existing directory is reused and handed back emptied.
     */
    fun resetBeaconDirectory(parentFolder: File = getFilesDir()): File {
        return File(parentFolder, "beacon/")
            .apply {
                mkdir()
                listFiles().forEach {
                    it.delete()
                }
            }
    }

    /**
     * Unlike resetBeaconDirectory, this keeps existing contents.
     */
    fun createBeaconDirectory(parentFolder: File = getFilesDir()): File {
        return File(parentFolder, "beacon/")
            .apply { if (!exists()) mkdir() }
    }

    @Throws(IOException::class)
    suspend fun copyUriToTempFile(uri: Uri): Uri {
        // A refused grant is only logged inside persistUriPermission, so copying still goes ahead.
        permissions.persistUriPermission(uri)
        val documentFile = getDocumentFile(uri)

        // A document without a source fails here, before any temporary file is created.
        documentFile.source ?: run {
            throw IOException("Exception copying content to file")
        }

        return try {
            // The name is hs_, a random part, then the document's extension: a pdf gives something
            // like hs_4821.pdf.
            val tempFile = File.createTempFile(
                "hs_",
                ".${documentFile.extension()}",
                createBeaconDirectory()
            )
            documentFile.copyTo(tempFile)
            Uri.fromFile(tempFile)
        } catch (e: Exception) {
            throw IOException("Exception copying content to file")
        }
    }

    @Throws(FileNotFoundException::class)
    fun getDocumentFile(documentUri: Uri): DocumentFileCompat {
        val path = documentUri.path
        return if (documentUri.isContentScheme()) {
            DocumentFileCompat.fromSingleUri(context, documentUri)
        } else if (path != null) {
            DocumentFileCompat.fromFile(File(path))
        } else {
            throw FileNotFoundException("Not found: $documentUri")
        }
    }

}
