/*
 * Keeps an end-side clear icon in step with the text through one after-text-changed listener. A
 * touch released over that icon clears the text. Clearing runs the same listener, which removes
 * the icon and calls onClear. hadText remembers whether the previous text was non-empty, so
 * onClear runs only on a change from some text to none.
 */
package com.melvinia.beacon.internal.ui.domain.home

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatEditText
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.ui.R

/**
 * The search box. While it holds text it shows a clear button at its end; the clear listener is
 * called whenever the text is cleared, by that button or by deleting it.
 */
internal class SearchEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    /**
     * Loaded once and reused each time the icon is shown again.
     */
    private val clearIcon = AppCompatResources.getDrawable(context, R.drawable.hs_beacon_ic_clear)

    private var onClear: () -> Unit = {}

    private var hadText = false

    init {
        afterTextChanged { text ->
            updateClearIcon()
            // For example, "ab" to "a" calls nothing, "a" to "" calls onClear once, and a later ""
            // to "" calls nothing because hadText is already false.
            if (hadText && text.isEmpty()) onClear()
            hadText = text.isNotEmpty()
        }
        // The listener is added after the superclass has applied any attribute text, so this call
        // sets the icon for that starting text.
        updateClearIcon()
    }

    fun setOnClearListener(listener: () -> Unit) {
        onClear = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Index 2 of compoundDrawables is the right-hand drawable, null whenever updateClearIcon
        // removed it.
        val icon = compoundDrawables[2]
        // Hit test from the right edge: with width 400, paddingRight 16 and a 48-wide icon, an
        // ACTION_UP at x of 336 or more clears.
        if (icon != null && event.action == MotionEvent.ACTION_UP &&
            event.x >= width - paddingRight - icon.bounds.width()
        ) {
            text?.clear()
            // Consumes the release, so the superclass never sees it as a tap on the text.
            return true
        }
        return super.onTouchEvent(event)
    }

    private fun updateClearIcon() {
        val icon = if (text.isNullOrEmpty()) null else clearIcon
        setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
    }
}
