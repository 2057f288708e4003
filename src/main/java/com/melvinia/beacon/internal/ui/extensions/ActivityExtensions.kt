package com.melvinia.beacon.internal.ui.extensions

import android.app.Activity
import android.content.Intent
import attachment.repo.AttachmentIntents
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import java.io.File

internal fun Intent.getStringExtraOrEmpty(key: String): String = getStringExtra(key) ?: ""

/**
 * The string extra of the launching intent, or "" when it is missing.
 */
internal fun Activity.getIntentStringExtra(key: String): String = intent.getStringExtraOrEmpty(key)

internal fun Activity.finishWithResult(resultCode: Int) {
  setResult(resultCode)
  finish()
}

/**
 * Opens the file in whichever app handles its type; any failure, such as no app being found, goes
 * to onError.
 */
internal fun Activity.openFile(file: File, onError: (Throwable) -> Unit) {
  try {
    startActivity(AttachmentIntents.createViewIntent(this, file))
  } catch (e: Exception) {
    onError(e)
  }
}

/**
 * Up from a secondary screen goes back to the screen it was opened from, the same way as Back.
 */
internal fun BeaconBaseActivity.handleUpFromSecondary() {
  onBackPressed()
}
