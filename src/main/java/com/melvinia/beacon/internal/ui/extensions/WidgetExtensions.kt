package com.melvinia.beacon.internal.ui.extensions

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

private const val FADE_IN_DURATION_MS = 300L

/**
 * Visible when condition holds, otherwise gone, so one call can toggle a view either way.
 */
internal fun View.show(condition: Boolean = true) {
  visibility = if (condition) View.VISIBLE else View.GONE
}

internal fun View.hide() {
  visibility = View.GONE
}

/**
 * Hidden but still taking its place in the layout.
 */
internal fun View.invisible() {
  visibility = View.INVISIBLE
}

/**
 * Shows the view and animates its alpha from 0 to 1.
 */
internal fun View.fadeIn() {
  alpha = 0f
  show()
  animate().alpha(1f).setDuration(FADE_IN_DURATION_MS).start()
}

internal fun EditText.afterTextChanged(afterTextChanged: (Editable) -> Unit) {
  addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(editable: Editable) {
      afterTextChanged.invoke(editable)
    }
  })
}

internal fun EditText.moveCursorToEnd() {
  setSelection(text.length)
}
