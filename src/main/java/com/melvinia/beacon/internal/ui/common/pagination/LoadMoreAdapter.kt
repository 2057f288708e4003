/*
 * Holds a growing list of items for a RecyclerView plus at most one trailing row, either a loading
 * spinner or an optional footer. Callers add pages with appendItems and switch the trailing row
 * with showLoadingMore, showFooter, updateFooter and clear. Each of these changes the loadingMore
 * and showingFooter flags before sending the matching notify call. View types are layout resource
 * ids, so creation and binding both compare the type with the item and footer layouts and treat
 * any other type as the loading row.
 */
package com.melvinia.beacon.internal.ui.common.pagination

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import app.di.KoinAccess
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.ui.R

internal abstract class LoadMoreAdapter<T>(
    private val itemClick: (T) -> Unit,
    reverseMode: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinAccess {

    val items: MutableList<T> = mutableListOf()

    /**
     * Looked up in Koin's root scope on first access, which happens when the first loading row is
     * created.
     */
    val beaconColours: BeaconColours by getKoin().rootScope.let { rootScope ->
        lazy { rootScope.get<BeaconColours>() }
    }

    private var loadingMore = false
    private var showingFooter = false

    private fun getItem(position: Int) = items[position]

    /**
     * Includes the trailing row, so with 10 items and a footer or loading row this returns 10, the
     * index of that row.
     */
    private fun getLastPosition() = itemCount - 1

    private fun isLoadingMore() = loadingMore

    /**
     * 0 means there is no footer layout, and getItemViewType then never gives a footer type.
     */
    @LayoutRes open fun getFooterLayout(): Int = 0

    @LayoutRes abstract fun getItemLayout(): Int

    abstract fun createItemViewHolder(parent: ViewGroup): ItemViewHolder<T>

    open fun createFooterViewHolder(parent: ViewGroup): FooterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(getFooterLayout(), parent, false)
        return FooterViewHolder(view)
    }

    fun clear() {
        items.clear()
        showingFooter = false
        loadingMore = false
        notifyDataSetChanged()
    }

    fun appendItems(moreResults: List<T>) {
        // Counts the items only, so a trailing row stays after them. With 10 items, appending 5
        // notifies an insert of 5 at position 10, with or without a trailing row.
        var currentPosition = items.size - 1
        items.addAll(moreResults)
        // When the list held 0 or 1 items (currentPosition -1 or 0), the whole list is refreshed
        // instead of getting a range insert.
        if (currentPosition < 1) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(currentPosition + 1, moreResults.size)
        }
    }

    fun showFooter() {
        showingFooter = true
        // The flag is set first, so getLastPosition already counts the new row: with 10 items the
        // insert is at 10.
        notifyItemInserted(getLastPosition())
    }

    fun showLoadingMore() {
        loadingMore = true
        notifyItemInserted(getLastPosition())
    }

    fun updateFooter(hasMoreResults: Boolean) {
        // Read before the flags change, so it names the trailing row that is then changed or
        // removed. A loading row whose state was posted over before it showed leaves none: the
        // footer is then inserted, or nothing is removed.
        val currentPosition = getLastPosition()
        val hadTrailingRow = isLoadingMore() || showingFooter
        if (hasMoreResults) {
            showingFooter = true
            loadingMore = false
            // An existing trailing row is changed in place; otherwise the footer is inserted at
            // items.size, right after the last item.
            if (hadTrailingRow) notifyItemChanged(currentPosition) else notifyItemInserted(items.size)
        } else {
            loadingMore = false
            showingFooter = false
            if (hadTrailingRow) notifyItemRemoved(currentPosition)
        }
    }

    override fun getItemCount(): Int {
        // At most one trailing row: the loading indicator takes precedence over the footer
        val footerCount = when {
            isLoadingMore() -> 1
            showingFooter -> 1
            else -> 0
        }
        return items.size + footerCount
    }

    override fun getItemViewType(position: Int): Int =
        when {
            // Only the last position can be a non-item row, and the loading check comes first to
            // match getItemCount.
            isLoadingMore() && position == getLastPosition() -> R.layout.hs_beacon_item_list_loading_more
            showingFooter && position == getLastPosition() && getFooterLayout() != 0 -> getFooterLayout()
            else -> getItemLayout()
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Branch order matters here: the item layout is compared before the footer layout. The
        // casts rely on onCreateViewHolder having built a holder for the same type.
        when (getItemViewType(position)) {
            getItemLayout() -> {
                val item = getItem(position)
                (holder as ItemViewHolder<T>).bind(item, itemClick)
            }
            getFooterLayout() -> (holder as FooterViewHolder).bindFooter()
            else -> (holder as LoadingViewHolder).bindLoading()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            getItemLayout() -> createItemViewHolder(parent)
            getFooterLayout() -> createFooterViewHolder(parent)
            else -> {
                // Any type other than the item and footer layouts gets the loading row's own
                // layout and holder.
                val view = inflater.inflate(R.layout.hs_beacon_item_list_loading_more, parent, false)
                LoadingViewHolder(view, beaconColours)
            }
        }
    }

    open class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bindFooter() = Unit
    }

    internal class LoadingViewHolder(view: View, private val beaconColours: BeaconColours) : RecyclerView.ViewHolder(view) {

        private val progressBar: ProgressBar = view.findViewById(R.id.beacon_list_loading)

        /**
         * Sets the spinner to indeterminate and tints it with the Beacon colours on each bind.
         */
        fun bindLoading() {
            progressBar.isIndeterminate = true
            progressBar.applyBeaconColor(beaconColours)
        }
    }

    abstract class ItemViewHolder<U>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: U, itemClick: (U) -> Unit)
    }
}
