package com.melvinia.beacon.internal.ui.domain.message

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.state.AttachmentResult
import com.melvinia.beacon.ui.R

/**
 * Replaces the rows of this container with one row per attachment, each with a button that
 * removes it.
 */
internal fun LinearLayout.renderAttachments(
    attachments: List<AttachmentResult>,
    onRemove: (AttachmentResult) -> Unit
) {
    removeAllViews()
    attachments.forEach { attachment ->
        val row = LayoutInflater.from(context).inflate(R.layout.hs_beacon_item_attachment, this, false)
        row.findViewById<TextView>(R.id.attachmentItemName).text = attachment.fileName
        row.findViewById<ImageButton>(R.id.attachmentItemRemove).setOnClickListener { onRemove(attachment) }
        addView(row)
    }
}

/**
 * Opens the system document picker (or, where there is none, any app that offers content) for one
 * openable file of any type; the picked uri comes back to onActivityResult under requestCode.
 * Throws ActivityNotFoundException when no app can pick a file.
 */
internal fun Activity.pickAttachment(requestCode: Int) {
    try {
        startActivityForResult(pickIntent(Intent.ACTION_OPEN_DOCUMENT), requestCode)
    } catch (e: ActivityNotFoundException) {
        startActivityForResult(pickIntent(Intent.ACTION_GET_CONTENT), requestCode)
    }
}

private fun pickIntent(action: String) = Intent(action).apply {
    addCategory(Intent.CATEGORY_OPENABLE)
    type = "*/*"
}
