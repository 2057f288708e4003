/*
 * A SwipeRefreshLayout that, once setViewDelegate has supplied a ViewDelegate, answers
 * canChildScrollUp with the delegate's isReadyForPull; until then the standard child check
 * applies.
 */
package com.melvinia.beacon.internal.ui.common.widget.refreshlayout

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class DelegatedSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    private var delegate: ViewDelegate? = null

    override fun canChildScrollUp(): Boolean =
        delegate?.isReadyForPull() ?: super.canChildScrollUp()

    fun setViewDelegate(delegate: ViewDelegate) {
        this.delegate = delegate
    }
}
