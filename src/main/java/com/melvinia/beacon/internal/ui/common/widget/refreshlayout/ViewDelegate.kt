package com.melvinia.beacon.internal.ui.common.widget.refreshlayout

/**
 * Decides for a [DelegatedSwipeRefreshLayout] whether its child counts as scrolled up; while it
 * returns true, a pull does not start a refresh.
 */
interface ViewDelegate {
    fun isReadyForPull(): Boolean
}
