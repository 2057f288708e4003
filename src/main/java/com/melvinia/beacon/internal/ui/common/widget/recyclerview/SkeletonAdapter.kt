/*
 * Placeholder adapter that always reports ten items, each inflated from the same skeleton layout,
 * with a single view type and no data bound.
 */
package com.melvinia.beacon.internal.ui.common.widget.recyclerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

/**
 * A very basic implementation of a skeleton loading adapter.
 */
class SkeletonAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * A fixed count, independent of screen or list height.
         */
        const val numberOfSkeletonItemsToFillPage = 10
    }

    override fun getItemCount(): Int {
        return numberOfSkeletonItemsToFillPage
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent.context)
            .inflate(R.layout.hs_beacon_item_list_skeleton_loading, parent, false)

        return SkeletonVH(layout)
    }

    /**
     * Skeleton rows carry no data, so nothing is bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    class SkeletonVH(itemView: View) : RecyclerView.ViewHolder(itemView)
}
