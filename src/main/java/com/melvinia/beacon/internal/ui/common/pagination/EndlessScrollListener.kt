package com.melvinia.beacon.internal.ui.common.pagination

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when the last visible row nears the end. It then stays blocked until
 * onLoadFinished, disable or resetState is called.
 */
internal abstract class EndlessScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    // The current offset index of data you have loaded; a screen restored from its saved state
    // sets it back, with hasMorePages
    var currentPage = 0
    // True if we are still waiting for the last set of data to load; a restored screen sets it back
    var isLoading = false
    // The minimum amount of items to have below your current scroll position before loading more.
    private val visibleThreshold = 3
    // Sets the starting page index
    private val startPage = 1
    var hasMorePages = true

    /**
     * The counter is raised before each onLoadMore call, so after a reset the first request is for
     * page 2. Before any reset the first request is for page 1.
     */
    fun resetState() {
        currentPage = startPage
        isLoading = false
        hasMorePages = true
    }

    /**
     * No further loads are triggered until resetState.
     */
    fun disable() {
        isLoading = false
        hasMorePages = false
    }

    fun onLoadFinished() {
        isLoading = false
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

        view.adapter?.run {
            // Load more only if the data has more pages to load
            // If it's still loading or all data is already available exit out
            if (!hasMorePages) return@run
            if (isLoading) return@run

            // If we're not yet within the threshold (3) of the bottom, or the adapter holds
            // no more items than the threshold (itemCount <= visibleThreshold), exit out
            if (lastVisibleItem + visibleThreshold <= totalItemCount) return
            if (itemCount <= visibleThreshold) return

            currentPage++
            onLoadMore(currentPage, totalItemCount, view)
            // Blocks further triggers while a page is loading.
            isLoading = true
        }
    }

    /**
     * Called to load the next page of data
     *
     * @param currentPageIndex the index of the page to load
     * @param totalItemCount The current number of items in the data
     * @param view The RecyclerView itself, in case invalidation is needed.
     */
    abstract fun onLoadMore(currentPageIndex: Int, totalItemCount: Int, view: RecyclerView)
}
