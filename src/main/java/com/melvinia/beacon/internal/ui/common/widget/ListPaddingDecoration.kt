/*
 * RecyclerView asks getItemOffsets for each row's offsets. The three margins are resolved to
 * pixels once, at construction, and picked by the row's adapter position.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces list rows: gap above every row but the first, which gets firstItemTopMargin instead, and
 * lastItemBottomMargin below the last row.
 */
internal class ListPaddingDecoration(
    context: Context,
    @DimenRes gap: Int,
    @DimenRes firstItemTopMargin: Int,
    @DimenRes lastItemBottomMargin: Int
) : RecyclerView.ItemDecoration() {

    private val gapPx = context.resources.getDimensionPixelSize(gap)
    private val firstTopPx = context.resources.getDimensionPixelSize(firstItemTopMargin)
    private val lastBottomPx = context.resources.getDimensionPixelSize(lastItemBottomMargin)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A row being removed has no adapter position and keeps the offsets it was given.
        if (position == RecyclerView.NO_POSITION) return

        outRect.top = if (position == 0) firstTopPx else gapPx
        // With 3 items, row 0 gets firstTopPx above, row 1 gets gap above, and row 2 gets gap
        // above and lastBottomPx below. A single row gets both margins.
        outRect.bottom = if (position == state.itemCount - 1) lastBottomPx else 0
    }
}
