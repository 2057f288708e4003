package com.melvinia.beacon.internal.ui.domain.article

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.FrameLayout

/**
 * Shows the articles of its adapter as a stack of cards with the adapter's first item on top.
 * Only the top card is drawn; when it is removed, the next one shows.
 */
internal class ArticleCardStackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val observer = object : DataSetObserver() {
        override fun onChanged() = showTopCard()

        override fun onInvalidated() = showTopCard()
    }

    var adapter: ArrayAdapter<*>? = null
        set(value) {
            field?.unregisterDataSetObserver(observer)
            field = value
            value?.registerDataSetObserver(observer)
            showTopCard()
        }

    private fun showTopCard() {
        removeAllViews()
        val cards = adapter ?: return
        if (cards.count > 0) {
            addView(cards.getView(0, null, this))
        }
    }
}
