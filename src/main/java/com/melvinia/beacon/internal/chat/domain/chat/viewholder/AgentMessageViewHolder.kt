/*
 * Binds one incoming chat event. It shows either a typing bubble with a fixed string or the
 * message body with clickable links. The bubble shape and the avatar then depend on whether the
 * neighbouring messages come from the same author.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholder

import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.internal.ui.common.widget.ParticipantAvatarView
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.linkifyWithoutFromHtml
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

/**
 * Shows a message of an agent or the help bot, or the typing bubble. The avatar shows on the first
 * message of a run only.
 */
internal class AgentMessageViewHolder(
    view: View
) : ChatItemViewHolder<ChatEventUi>(view) {

    /**
     * The four views are looked up once per holder and reused on every bind.
     */
    private val rootContainer: ViewGroup = view.findViewById(R.id.chatItemRootContainer)
    private val bubble: FrameLayout = view.findViewById(R.id.chatItemBubble)
    private val messageView: TextView = view.findViewById(R.id.chatItemMessage)
    private val avatar: ParticipantAvatarView = view.findViewById(R.id.chatItemAuthorAvatar)

    override fun bind(event: ChatEventUi) {
        // A typing event ignores the body and shows the typing indicator string.
        if (event.type == ChatEventType.isTypingMessage) {
            messageView.setText(R.string.hs_beacon_chat_typing_indicator)
        } else {
            // The body is linkified, and LinkMovementMethod makes those links respond to taps.
            messageView.text = event.body.linkifyWithoutFromHtml()
            messageView.movementMethod = LinkMovementMethod.getInstance()
        }

        // setupViewDependingOnPreviousMessage receives whether the previous message had the same
        // author, along with the two actions. The initial action shows the author's photo or
        // initials; the normal action hides the avatar.
        rootContainer.setupViewDependingOnPreviousMessage(
            event.isPreviousMessageFromSameAuthor,
            normalMessageAction = {
                avatar.invisible()
                bubble.background = ContextCompat.getDrawable(
                    rootContainer.context,
                    if (event.isNextMessageFromSameAuthor) {
                        // A message followed by another from the same author gets the middle
                        // bubble, so a run of three reads initial, middle, then normal.
                        R.drawable.hs_beacon_agent_chat_middle_bubble_bg
                    } else {
                        // The normal bubble closes a run: the next message comes from someone else
                        // or there is none.
                        R.drawable.hs_beacon_agent_chat_normal_bubble_bg
                    }
                )
            },
            initialMessageAction = {
                bubble.background = ContextCompat.getDrawable(
                    rootContainer.context,
                    R.drawable.hs_beacon_agent_chat_initial_bubble_bg
                )
                avatar.renderOrInitials(event.author.initialsForDisplay(), event.author.photo)
                avatar.show()
            }
        )
    }
}
