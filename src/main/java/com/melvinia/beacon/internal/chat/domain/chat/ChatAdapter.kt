/*
 * RecyclerView list of chat rows diffed by ListAdapter. ChatItemViewHolderFactory maps each item
 * to a view type and builds the matching holder with all five callbacks. Binding then casts the
 * holder to the generic ChatItemViewHolder, and the DIFF callback decides which rows are kept,
 * moved or redrawn.
 */
package com.melvinia.beacon.internal.chat.domain.chat

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.chat.domain.chat.viewholder.ChatItemViewHolder
import com.melvinia.beacon.internal.chat.domain.chat.viewholder.ChatItemViewHolderFactory
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi

/**
 * The chat rows; the factory picks each row's layout and holder, and the callbacks go to the
 * holders that use them.
 */
internal class ChatAdapter(
    private val factory: ChatItemViewHolderFactory,
    private val onMessageFailed: (ChatItemUi) -> Unit,
    private val onAttachmentLoaded: (Int) -> Unit,
    private val onOpenAttachment: (ChatMediaUi) -> Unit,
    private val onAttachmentFailed: (ChatMediaUi) -> Unit,
    private val onImageTap: (url: String, view: View) -> Unit
) : ListAdapter<ChatItemUi, RecyclerView.ViewHolder>(DIFF) {

    /**
     * The view type is computed from the item itself, so items of one kind always get holders of
     * the same kind.
     */
    override fun getItemViewType(position: Int): Int = factory.getViewType(getItem(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        factory.createViewHolder(
            parent,
            viewType,
            onMessageFailed,
            onAttachmentLoaded,
            onOpenAttachment,
            onAttachmentFailed,
            onImageTap
        )

    /**
     * The unchecked cast depends on the factory having made, for this view type, a holder that
     * accepts this item's class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ChatItemViewHolder<ChatItemUi>).bind(getItem(position))
    }

    /**
     * The media row showing this url, if any.
     */
    fun findMedia(url: String): ChatMediaUi? =
        currentList.filterIsInstance<ChatMediaUi>().firstOrNull { it.url == url }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<ChatItemUi>() {
            // A row is the same only when both id and type match. An item keeping its id but
            // changing type is removed and inserted rather than rebound.
            override fun areItemsTheSame(oldItem: ChatItemUi, newItem: ChatItemUi): Boolean =
                oldItem.id == newItem.id && oldItem.type == newItem.type

            // Content equality is left to each item's own areContentsTheSame; false here rebinds
            // the existing row.
            override fun areContentsTheSame(oldItem: ChatItemUi, newItem: ChatItemUi): Boolean =
                oldItem.areContentsTheSame(newItem)
        }
    }
}
