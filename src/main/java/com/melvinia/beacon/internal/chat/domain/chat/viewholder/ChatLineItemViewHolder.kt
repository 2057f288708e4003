/*
 * Shows a chat event's body as plain text in a line item, with no link handling, status or author
 * grouping.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholder

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal class ChatLineItemViewHolder(
    override val containerView: View
) : ChatItemViewHolder<ChatEventUi>(containerView),
    LayoutContainer {

    override fun bind(event: ChatEventUi) {
        containerView.findViewById<AppCompatTextView>(R.id.chatItemLineItemText).text = event.body
    }
}
