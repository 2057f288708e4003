/*
 * Reserves a gap below each row in getItemOffsets and paints the theme divider into that gap in
 * onDraw. Both use the same last-row check, so the final item gets neither a gap nor a line. If
 * the theme has no listDivider, no space is reserved and nothing is drawn.
 */
package com.melvinia.beacon.internal.ui.common.widget.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the theme's list divider below every row of a vertical list except the last one.
 */
internal class HideLastDividerVerticalItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * Read once from the theme when the decoration is built; the typed array is recycled as soon
     * as the drawable is taken.
     */
    private val divider: Drawable? = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).let {
        val drawable = it.getDrawable(0)
        it.recycle()
        drawable
    }

    /**
     * Compares against the adapter's item count, not the visible children, so a row is skipped
     * only when it is the real last item. A detached view reports NO_POSITION (-1), which matches
     * only when itemCount is 0.
     */
    private fun isLast(view: View, parent: RecyclerView, state: RecyclerView.State) =
        parent.getChildAdapterPosition(view) == state.itemCount - 1

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider
        if (divider == null || isLast(view, parent, state)) {
            outRect.setEmpty()
        } else {
            outRect.set(0, 0, 0, divider.intrinsicHeight)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            if (isLast(child, parent, state)) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            // Adds translationY so the line follows a row while it animates; e.g. bottom 200,
            // bottomMargin 8 and translation 0 put the divider's top at y=208.
            val top = child.bottom + params.bottomMargin + child.translationY.toInt()
            divider.setBounds(left, top, right, top + divider.intrinsicHeight)
            divider.draw(canvas)
        }
    }
}
