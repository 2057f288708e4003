/*
 * Wraps the attachment whose upload failed so callers can report it.
 */
package attachment.repo

import app.ui.state.AttachmentResult

internal class AttachmentException(val attachment: AttachmentResult) : Throwable()
