/*
 * Acts only as a startup hook. Android creates this provider as the app process starts, and
 * onCreate starts Koin and hands the datastore to Beacon.init, unless the meta-data turns
 * automatic init off. Every data method returns null or 0. initDataStore is public so the same
 * start-up can also be run by hand.
 */
package com.melvinia.beacon

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import app.di.KoinConfig
import app.di.KoinLocator

/**
 * Initialises Beacon when the app process starts, unless the application meta-data
 * com.melvinia.beacon.AUTO_INIT is false; then the app calls Beacon.Builder().withContext(context).
 * It serves no data.
 */
class BeaconInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // Without an attached context nothing can be set up. Returning false reports that creation
        // failed.
        val context = context ?: return false
        if (isAutoInitEnabled(context)) {
            Beacon.init(initDataStore(context))
        }
        // Returns true even when automatic init is off, because the provider itself was created.
        return true
    }

    private fun isAutoInitEnabled(context: Context): Boolean {
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // A missing meta-data bundle and a missing key both read as true, so automatic init is on
        // unless it is set to false.
        return appInfo.metaData?.getBoolean(AUTO_INIT_KEY, true) ?: true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private const val AUTO_INIT_KEY = "com.melvinia.beacon.AUTO_INIT"

        /**
         * Starts the library's Koin application and returns its datastore.
         */
        fun initDataStore(context: Context): BeaconDatastore {
            // Koin must be started before KoinLocator can resolve the datastore on the next line.
            KoinConfig.starter.start(context.applicationContext)
            return KoinLocator.get(BeaconDatastore::class.java)
        }
    }
}
