/*
 * Base for chat row holders: a bind contract plus a shared helper that sets spacing and styling
 * from whether the previous message has the same author.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholder

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.melvinia.beacon.internal.ui.extensions.changeMarginTop

internal abstract class ChatItemViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Shows the item; holders are recycled, so every bind must set all that the item changes.
     */
    abstract fun bind(event: T)

    companion object

    /**
     * For example, true gives a top margin of 6 and runs normalMessageAction; false gives 16 and
     * runs initialMessageAction. A null action just skips the styling.
     */
    fun setupViewDependingOnPreviousMessage(
        container: ViewGroup,
        isPreviousMessageFromTheSameAuthor: Boolean,
        normalMessageAction: (() -> Unit)? = null,
        initialMessageAction: (() -> Unit)? = null
    ) {
        if (isPreviousMessageFromTheSameAuthor) {
            container.changeMarginTop(6.0f)
            normalMessageAction?.invoke()
        } else {
            container.changeMarginTop(16.0f)
            initialMessageAction?.invoke()
        }
    }
}
