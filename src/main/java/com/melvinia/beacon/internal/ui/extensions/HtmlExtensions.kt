package com.melvinia.beacon.internal.ui.extensions

import android.text.Spanned
import android.widget.TextView

/**
 * Top-level form of [String.fromHtml].
 */
internal fun fromHtml(html: String): Spanned = html.fromHtml()

/**
 * Receiver form of [bindPreviewText]: shows the cleaned-up preview in previewTV, or hides it.
 */
internal fun String?.bindPreviewText(previewTV: TextView) = bindPreviewText(this, previewTV)
