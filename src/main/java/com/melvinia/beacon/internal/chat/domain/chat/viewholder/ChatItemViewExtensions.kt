package com.melvinia.beacon.internal.chat.domain.chat.viewholder

import android.view.ViewGroup
import com.melvinia.beacon.internal.ui.extensions.changeMarginTop

/**
 * The item-root form of ChatItemViewHolder.setupViewDependingOnPreviousMessage: a run from one
 * author is packed tighter (6 top margin instead of 16), then normalMessageAction runs for a
 * message that continues the run and initialMessageAction for one that starts it.
 */
internal fun ViewGroup.setupViewDependingOnPreviousMessage(
    previousMessageSameAuthor: Boolean,
    normalMessageAction: () -> Unit = {},
    initialMessageAction: () -> Unit = {}
) {
    if (previousMessageSameAuthor) {
        changeMarginTop(6.0f)
        normalMessageAction()
    } else {
        changeMarginTop(16.0f)
        initialMessageAction()
    }
}
