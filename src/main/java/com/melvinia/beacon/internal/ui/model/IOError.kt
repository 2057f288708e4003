/*
 * An AttachmentError that carries only its message and no file.
 */
package com.melvinia.beacon.internal.ui.model

internal class IOError(message: String) : AttachmentError(message)
