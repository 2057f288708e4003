package com.melvinia.beacon.internal.chat.domain.chat.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.chat.model.ChatUnfurledMediaUi
import com.melvinia.beacon.ui.R

/**
 * The agent's side of ChatUnfurledMediaViewHolder: a link preview's title and description.
 */
internal class AgentUnfurledMediaViewHolder(
    view: View
) : ChatItemViewHolder<ChatUnfurledMediaUi>(view) {

    private val titleView: TextView = view.findViewById(R.id.chatItemUnfurledTitle)
    private val descriptionView: TextView = view.findViewById(R.id.chatItemUnfurledDescription)
    private val rootContainer: ViewGroup = view.findViewById(R.id.chatItemRootContainer)

    override fun bind(event: ChatUnfurledMediaUi) {
        titleView.text = event.title
        descriptionView.text = event.description

        rootContainer.setupViewDependingOnPreviousMessage(event.isPreviousMessageFromSameAuthor)
    }
}
