package com.melvinia.beacon.internal.ui.model

/**
 * Why a picked attachment cannot be used; the message is the text shown to the user.
 */
internal sealed class AttachmentError(message: String) : Throwable(message)
