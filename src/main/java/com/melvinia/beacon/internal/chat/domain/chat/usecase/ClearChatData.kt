/*
 * Wipes local chat state by resetting the database and chat datastore, then cancelling
 * notifications and clearing the attachment cache.
 */
package com.melvinia.beacon.internal.chat.domain.chat.usecase

import app.chat.repository.ChatDatastore
import app.notification.AndroidNotifications
import com.melvinia.beacon.internal.chat.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.ui.common.AttachmentManager

internal class ClearChatData(
  private val chatDatastore: ChatDatastore,
  private val chatDatabase: ChatDatabase,
  private val androidNotifications: AndroidNotifications,
  private val attachmentHelper: AttachmentManager
) {
  suspend fun clearChatData() {
    // Nothing is caught, so a throw here skips every later step.
    chatDatabase.resetDatabase()
    chatDatastore.clear()

    androidNotifications.cancelAll()

    attachmentHelper.clearCache()
  }
}
