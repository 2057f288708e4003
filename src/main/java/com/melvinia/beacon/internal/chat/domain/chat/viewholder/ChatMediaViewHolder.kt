/*
 * Renders an image or GIF attachment in a chat bubble. bind wires the image tap, loads the local
 * file if there is one, then branches on status. A failed upload sends both the row and image taps
 * to attachmentUploadFailsListener and shows an error line and a failed bubble. Any other status
 * hides the line, clears the row handler and restores the plain bubble. The choice between normal
 * and initial drawables is handed to setupViewDependingOnPreviousMessage as two actions keyed on
 * isPreviousMessageFromSameAuthor.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholder

import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.di.KoinAccess
import com.melvinia.beacon.internal.chat.common.image.BeaconImageLoader
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import org.koin.core.inject

internal class ChatMediaViewHolder(
    override val containerView: View,
    val attachmentUploadFailsListener: (ChatMediaUi) -> Unit,
    val onImageTap: (String, View) -> Unit
) : ChatItemViewHolder<ChatMediaUi>(containerView),
    KoinAccess,
    LayoutContainer {

    private val strings by inject<BeaconStrings>()

    /**
     * A new loader wraps the image view on each call. The GIF path is taken only when isGif is
     * set, and itemView is shown from the loader callback rather than right away.
     */
    private fun loadImage(
        event: ChatMediaUi,
        mediaToLoad: Uri
    ) {
        // The whole item is revealed once the image has been loaded
        if (event.isGif) {
            BeaconImageLoader(containerView.findViewById<ImageView>(R.id.chatItemImageCustomer)).loadGif(mediaToLoad) {
                itemView.show()
            }
        } else {
            BeaconImageLoader(containerView.findViewById<ImageView>(R.id.chatItemImageCustomer)).loadImage(mediaToLoad) {
                itemView.show()
            }
        }
    }

    /**
     * Sets the text before showing the line; only failed uploads use it.
     */
    private fun updateStatusText() {
        containerView.findViewById<TextView>(R.id.chatItemStatusText).text = strings.attachmentError
        containerView.findViewById<TextView>(R.id.chatItemStatusText).show()
    }

    override fun bind(event: ChatMediaUi) {
        // This is set on every bind, so a recycled holder loses a failed handler. For a failed
        // item, showFailedState replaces it afterwards, which is why this must come first.
        containerView.findViewById<ImageView>(R.id.chatItemImageCustomer).setOnClickListener {
            onImageTap(event.url, containerView.findViewById<ImageView>(R.id.chatItemImageCustomer))
        }
        // Clips the image to the view's outline so it follows the shape of its background.
        // contentDescription gives screen readers the attachment name.
        containerView.findViewById<ImageView>(R.id.chatItemImageCustomer).clipToOutline = true
        containerView.findViewById<ImageView>(R.id.chatItemImageCustomer).contentDescription = event.name

        loadLocalImage(event)

        when (event.status) {
            ChatEventStatus.failed -> showFailedState(event)
            else -> hideStatusText(event)
        }
    }

    private fun showFailedState(event: ChatMediaUi) {
        // Each tap goes straight to the listener, without the throttling used for failed text
        // events.
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).setOnClickListener {
            attachmentUploadFailsListener(
                event
            )
        }
        // The image takes its own taps, so it reports the failed event too instead of opening it.
        containerView.findViewById<ImageView>(R.id.chatItemImageCustomer).setOnClickListener { attachmentUploadFailsListener(event) }

        updateStatusText()
        updateFailedBubble(event)
    }

    /**
     * Built like resetBubble but with the failed drawables. setupViewDependingOnPreviousMessage
     * decides from the grouping flag which action runs.
     */
    private fun updateFailedBubble(event: ChatMediaUi) {
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).setupViewDependingOnPreviousMessage(
            previousMessageSameAuthor = event.isPreviousMessageFromSameAuthor,
            normalMessageAction = {
                containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
                    ContextCompat.getDrawable(
                        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                        R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
                    )
            },
            initialMessageAction = {
                containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
                    ContextCompat.getDrawable(
                        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                        R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
                    )
            }
        )
    }

    /**
     * With no localUri, nothing is loaded and itemView is not shown from here.
     */
    private fun loadLocalImage(event: ChatMediaUi) {
        event.localUri?.run {
            loadImage(event, this)
        }
    }

    /**
     * Puts back the plain bubble for the author grouping, replacing a failed one a recycled holder
     * may still show.
     */
    private fun resetBubble(event: ChatMediaUi) {
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).setupViewDependingOnPreviousMessage(
            previousMessageSameAuthor = event.isPreviousMessageFromSameAuthor,
            normalMessageAction = {
                containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
                    ContextCompat.getDrawable(
                        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                        R.drawable.hs_beacon_customer_chat_normal_bubble_bg
                    )
            },
            initialMessageAction = {
                containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background =
                    ContextCompat.getDrawable(
                        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                        R.drawable.hs_beacon_customer_chat_intial_bubble_bg
                    )
            }
        )
    }

    /**
     * Runs for every status other than failed, undoing the status line, row handler and failed
     * background that showFailedState sets.
     */
    private fun hideStatusText(event: ChatMediaUi) {
        containerView.findViewById<TextView>(R.id.chatItemStatusText).hide()
        // A recycled holder may still carry the tap handler of a failed item.
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).setOnClickListener(null)
        resetBubble(event)
    }
}
