/*
 * Models one chat attachment for display, mapping its fields onto the shared ChatItemUi base so it
 * can sit among other chat events and be classed as GIF or image by MIME type.
 */
package com.melvinia.beacon.internal.chat.model

import android.net.Uri
import com.melvinia.beacon.internal.ui.extensions.isGif
import com.melvinia.beacon.internal.ui.extensions.isImage

/**
 * The base item's eventId is set from attachmentId, not eventId, so each attachment has its own
 * item identity.
 */
data class ChatMediaUi(
  val attachmentId: String,
  val eventId: String,
  val mediaStatus: ChatEventStatus,
  val attachmentAuthorUi: AuthorUi,
  val name: String,
  val url: String,
  val size: Long,
  val mime: String,
  val thumbnail_url: String?,
  val attachmentIsPreviousMessageFromSameAuthor: Boolean = false,
  val attachmentIsNextMessageFromSameAuthor: Boolean = false,
  val localUri: Uri?,
  val attachmentStatus: ChatAttachmentStatus = ChatAttachmentStatus.Finished,
  val isFromUnfurling: Boolean
) : ChatItemUi(
  eventId = attachmentId,
  eventType = ChatEventType.attachment,
  status = mediaStatus,
  authorUi = attachmentAuthorUi,
  isPreviousEventFromSameAuthor = attachmentIsPreviousMessageFromSameAuthor,
  isNextEventFromSameAuthor = attachmentIsNextMessageFromSameAuthor
) {
  /**
   * A change in attachmentStatus alone makes the contents count as different.
   */
  override fun areContentsTheSame(other: ChatItemUi): Boolean {
    return super.areContentsTheSame(other) &&
        other is ChatMediaUi &&
        this.attachmentStatus == other.attachmentStatus
  }

  /**
   * Recomputed from mime on every read.
   */
  val isGif: Boolean
    get() = mime.isGif()

  val isImage: Boolean
    get() = mime.isImage()
}
