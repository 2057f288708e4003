package com.melvinia.beacon.internal.ui.extensions

import android.widget.TextView

/**
 * Receiver form of [bindPreviewText]: shows the cleaned-up preview in previewTV, or hides it.
 */
internal fun String?.bindPreviewText(previewTV: TextView) = bindPreviewText(this, previewTV)
