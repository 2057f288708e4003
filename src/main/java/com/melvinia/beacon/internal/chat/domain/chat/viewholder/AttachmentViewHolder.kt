/*
 * Renders an agent's generic file attachment. bind sets the file name as a clickable label,
 * switches between a downloading look and an idle look based on the attachment status, and then
 * styles the bubble and avatar from the item's same-author flags. Taps on the name go through the
 * throttler before onOpenAttachment receives the bound item. Both status branches set the same
 * three views, so a reused holder never keeps the previous item's loader or disabled label.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholder

import android.view.View
import androidx.core.content.ContextCompat
import app.di.KoinAccess
import com.melvinia.beacon.internal.chat.common.widget.Throttler
import com.melvinia.beacon.internal.chat.model.ChatAttachmentStatus
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_chat_item_agent_attachment_generic.*

internal class AttachmentViewHolder(
    override val containerView: View,
    private val onOpenAttachment: (ChatMediaUi) -> Unit,
    private val throttler: Throttler = Throttler()
) : ChatItemViewHolder<ChatMediaUi>(containerView),
    KoinAccess,
    LayoutContainer {

    override fun bind(event: ChatMediaUi) {
        attachmentName.text = event.name
        // The listener is replaced on every bind and captures the current event, so a recycled
        // holder opens the newly bound attachment, not an earlier one.
        attachmentName.setOnClickListener {
            throttler.throttle {
                onOpenAttachment(event)
            }
        }

        // Only Downloading shows the loader; any other status value falls through to the idle
        // look.
        applyStatus(event.attachmentStatus)
        bindAuthorAvatar(event)
    }

    private fun applyStatus(status: ChatAttachmentStatus) {
        when (status) {
            ChatAttachmentStatus.Downloading -> showDownloadingState()
            else -> showIdleState()
        }
    }

    private fun showDownloadingState() {
        // A disabled view does not perform clicks, so the attachment cannot be opened again while
        // it is still downloading.
        attachmentName.isEnabled = false
        attachmentIcon.invisible()
        downloadingAttachmentLoader.show()
    }

    private fun showIdleState() {
        attachmentName.isEnabled = true
        attachmentIcon.show()
        downloadingAttachmentLoader.hide()
    }

    // The avatar is hidden here because this style is for messages that are not the first from
    // their author. isNext true picks the middle-bubble shape for a message followed by another
    // from the same author; false picks the normal shape.
    private fun applyBubbleStyle(isNext: Boolean) {
        chatItemAuthorAvatar.invisible()
        if (isNext) {
            chatItemBubble.background =
                ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_middle_bubble_bg
                )
        } else {
            chatItemBubble.background =
                ContextCompat.getDrawable(
                    chatItemRootContainer.context,
                    R.drawable.hs_beacon_agent_chat_normal_bubble_bg
                )
        }
    }

    // Avatar and bubble shape depend on whether the previous message came from the same author
    private fun bindAuthorAvatar(media: ChatMediaUi) {
        // The initial branch uses the initial bubble shape and shows the avatar, rendering the
        // author's photo or their initials.
        chatItemRootContainer.setupViewDependingOnPreviousMessage(
            media.isPreviousMessageFromSameAuthor,
            normalMessageAction = {
                applyBubbleStyle(media.attachmentIsNextMessageFromSameAuthor)
            },
            initialMessageAction = {
                chatItemBubble.background =
                    ContextCompat.getDrawable(
                        chatItemRootContainer.context,
                        R.drawable.hs_beacon_agent_chat_initial_bubble_bg
                    )
                chatItemAuthorAvatar.renderOrInitials(
                    media.author.initialsForDisplay(),
                    media.author.photo
                )
                chatItemAuthorAvatar.show()
            }
        )
    }
}
