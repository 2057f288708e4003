/*
 * Binds a customer's generic (non-image) attachment row. bind always sets the file name and then
 * takes one of two paths depending on the item's status. The failed path shows the error line and
 * the failed bubble, and sends taps to the failure listener. Every other status gets the
 * link-styled name that opens the attachment, and the normal bubble. Both paths pick the bubble
 * shape through the base class's previous-author helper, which also sets the row's top margin.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholder

import android.view.View

import androidx.core.content.ContextCompat

import app.di.KoinAccess

import com.melvinia.beacon.internal.chat.common.widget.Throttler
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_chat_item_customer_attachment_generic.*

internal class AttachmentGenericViewHolder(
    override val containerView: View,
    private val onOpenAttachment: (ChatMediaUi) -> Unit,
    private val attachmentUploadFailsListener: (ChatMediaUi) -> Unit,
    private val throttler: Throttler = Throttler()
) :
    ChatItemViewHolder<ChatMediaUi>(containerView),
    KoinAccess,
    LayoutContainer {

    // inject returns a Lazy, so the strings are fetched from the root Koin scope only on the first
    // getStrings() call, which only the failed path makes.
    private val stringsLazy = getKoin().rootScope.inject<BeaconStrings>()

    private fun showStatusText() {
        chatItemStatusText.text = getStrings().attachmentError
        chatItemStatusText.show()
    }

    // A follow-up from the same author gets the normal (continuation) failed shape; the first
    // message of a run gets the initial shape. The helper sets the matching top margin in both
    // cases.
    private fun bindFailedBubble(ui: ChatMediaUi) {
        setupViewDependingOnPreviousMessage(
            chatItemRootContainer,
            ui.isPreviousMessageFromSameAuthor,
            normalMessageAction = {
                chatItemBubble.background =
                    ContextCompat.getDrawable(
                        chatItemRootContainer.context,
                        R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
                    )
            },
            initialMessageAction = {
                chatItemBubble.background =
                    ContextCompat.getDrawable(
                        chatItemRootContainer.context,
                        R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
                    )
            }
        )
    }

    // Same shape choice as bindFailedBubble, but with the regular backgrounds, so a recycled
    // holder that showed a failure gets its normal look back.
    private fun bindNormalBubble(ui: ChatMediaUi) {
        setupViewDependingOnPreviousMessage(
            chatItemRootContainer,
            ui.isPreviousMessageFromSameAuthor,
            normalMessageAction = {
                chatItemBubble.background =
                    ContextCompat.getDrawable(
                        chatItemRootContainer.context,
                        R.drawable.hs_beacon_customer_chat_normal_bubble_bg
                    )
            },
            initialMessageAction = {
                chatItemBubble.background =
                    ContextCompat.getDrawable(
                        chatItemRootContainer.context,
                        R.drawable.hs_beacon_customer_chat_intial_bubble_bg
                    )
            }
        )
    }

    // On failure the whole row is tappable and reports the failed item instead of opening it, the
    // name too, which a recycled holder may have set to open another item. The name also switches
    // from link color to the header color.
    private fun bindFailedAttachment(ui: ChatMediaUi) {
        chatItemRootContainer.setOnClickListener { attachmentUploadFailsListener.invoke(ui) }
        attachmentName.setOnClickListener { attachmentUploadFailsListener.invoke(ui) }
        attachmentName.setTextColor(
            ContextCompat.getColor(
                chatItemRootContainer.context,
                R.color.hs_beacon_chat_end_text_header_color
            )
        )
        showStatusText()
        bindFailedBubble(ui)
    }

    private fun bindDefaultAttachment(ui: ChatMediaUi) {
        // Holders are recycled, so a status line and a tap handler left over from a failed item
        // must go.
        chatItemStatusText.hide()
        chatItemRootContainer.setOnClickListener(null)
        // Opening goes through this holder's Throttler instead of calling onOpenAttachment
        // directly; the failure listeners are called without it.
        attachmentName.setOnClickListener { throttler.throttle { onOpenAttachment(ui) } }
        attachmentName.setTextColor(
            ContextCompat.getColor(
                chatItemRootContainer.context,
                R.color.hs_beacon_text_link_color
            )
        )
        bindNormalBubble(ui)
    }

    override fun bind(event: ChatMediaUi) {
        // The name is set before branching, so it is current on both paths.
        attachmentName.text = event.name
        when (event.status) {
            // Only the failed status takes the failure path; every other status, whatever its
            // value, gets the default look.
            ChatEventStatus.failed -> bindFailedAttachment(event)
            else -> bindDefaultAttachment(event)
        }
    }

    private fun getStrings() = stringsLazy.value
}
