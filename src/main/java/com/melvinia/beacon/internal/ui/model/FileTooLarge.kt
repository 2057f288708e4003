/*
 * An AttachmentError that keeps the picked file along with its message.
 */
package com.melvinia.beacon.internal.ui.model

import app.storage.document.compat.DocumentFileCompat

internal class FileTooLarge(
    message: String,
    val attachment: DocumentFileCompat
) : AttachmentError(message)
