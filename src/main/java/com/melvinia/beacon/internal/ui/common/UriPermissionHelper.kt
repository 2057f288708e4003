/*
 * Asks the content resolver to keep read and write access to a document Uri across restarts. A
 * SecurityException is logged as a warning and swallowed, so callers continue either way.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import timber.log.Timber

internal class UriPermissionHelper(private val context: Context) {

    fun persistUriPermission(document: Uri) {
        try {
            context.contentResolver.takePersistableUriPermission(
                document,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: SecurityException) {
            Timber.log(Log.WARN, e, "We were not offered any persistable permissions")
        }
    }
}
