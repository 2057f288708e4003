/*
 * Renders a text chat event as a bubble whose links can be tapped. bind sets the linkified body,
 * then bindState branches on status. A failed event gets a throttled tap handler that reports it,
 * a status line and a failed bubble. Any other status hides that line, drops the handler and
 * restores the plain bubble. Both branches pick the drawable from isPreviousMessageFromSameAuthor,
 * so grouping and status together select one of four backgrounds.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholder

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.di.KoinAccess
import com.melvinia.beacon.internal.chat.common.widget.Throttler
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import org.koin.core.inject

internal class ChatEventViewHolder(
    override val containerView: View,
    private val failsListener: (ChatEventUi) -> Unit
) : ChatItemViewHolder<ChatEventUi>(containerView),
    KoinAccess,
    LayoutContainer {

    /**
     * Koin resolves this lazily on first access, which here happens only when a failed event is
     * shown.
     */
    private val strings by inject<BeaconStrings>()

    // Keeps repeated taps on a failed message from firing the listener more than once per second
    private val clickDebouncer = Throttler(1_000)

    /**
     * Undoes what showFailedBubble sets, because a recycled holder may still carry a failed item.
     * true selects the normal bubble and false the initial one, so an event that follows one by
     * the same author gets the normal bubble.
     */
    private fun updateBubbleBackground(isPreviousAuthor: Boolean) {
        containerView.findViewById<TextView>(R.id.chatItemStatusText).hide()
        // The same goes for the tap handler of a failed message.
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).setOnClickListener(null)

        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background = if (isPreviousAuthor) {
            ContextCompat.getDrawable(
                containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                R.drawable.hs_beacon_customer_chat_normal_bubble_bg
            )
        } else {
            ContextCompat.getDrawable(
                containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                R.drawable.hs_beacon_customer_chat_intial_bubble_bg
            )
        }
    }

    /**
     * The handler captures this event, so each rebind replaces it, either here or by being cleared
     * in updateBubbleBackground.
     */
    private fun showFailedBubble(event: ChatEventUi) {
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).setOnClickListener {
            clickDebouncer.throttle {
                failsListener(
                    event
                )
            }
        }

        containerView.findViewById<TextView>(R.id.chatItemStatusText).show()
        containerView.findViewById<TextView>(R.id.chatItemStatusText).text = strings.chatMessageFailed
        containerView.findViewById<FrameLayout>(R.id.chatItemBubble).background = if (event.isPreviousMessageFromSameAuthor) {
            ContextCompat.getDrawable(
                containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg
            )
        } else {
            ContextCompat.getDrawable(
                containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer).context,
                R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg
            )
        }
    }

    /**
     * Grouping setup runs for every status before the branch. Exactly one branch then runs, so the
     * status text, tap handler and background are rewritten on each bind.
     */
    private fun bindState(event: ChatEventUi) {
        containerView.findViewById<ConstraintLayout>(R.id.chatItemRootContainer)
            .setupViewDependingOnPreviousMessage(event.isPreviousMessageFromSameAuthor)

        when (event.status) {
            ChatEventStatus.failed -> showFailedBubble(event)
            else -> updateBubbleBackground(event.isPreviousMessageFromSameAuthor)
        }
    }

    override fun bind(event: ChatEventUi) {
        // LinkMovementMethod makes taps on the link spans open them; without it the links are
        // shown but do nothing.
        containerView.findViewById<AppCompatTextView>(R.id.chatItemMessage).text = event.body.linkifyWithoutFromHtml()
        containerView.findViewById<AppCompatTextView>(R.id.chatItemMessage).movementMethod = LinkMovementMethod.getInstance()

        bindState(event)
    }

    companion object
}
