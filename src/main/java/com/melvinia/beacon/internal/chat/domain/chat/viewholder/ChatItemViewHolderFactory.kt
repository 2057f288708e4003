/*
 * Maps chat items to layout resource IDs and builds the holder for each ID. getViewType's result
 * is the RecyclerView view type, and createViewHolder inflates that same layout and chooses the
 * holder class from it. The two whens must therefore stay in step: an ID from getViewType with no
 * branch in createViewHolder throws. The customer or agent layout is chosen from
 * author.isCustomer, and attachments are split further by isImage.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.ui.R

internal class ChatItemViewHolderFactory {

    private fun getUnfurledMediaLayout(author: AuthorUi): Int {
        return if (author.isCustomer) {
            R.layout.hs_beacon_chat_item_customer_unfurled_media
        } else {
            R.layout.hs_beacon_chat_item_agent_unfurled_media
        }
    }

    /**
     * For example, an agent's non-image file gives agent_attachment_generic, which
     * createViewHolder turns into an AttachmentViewHolder that gets only onOpenAttachment.
     */
    private fun getAttachmentLayout(ui: ChatMediaUi): Int {
        return if (ui.author.isCustomer) {
            if (ui.isImage) {
                R.layout.hs_beacon_chat_item_customer_attachment_image
            } else {
                R.layout.hs_beacon_chat_item_customer_attachment_generic
            }
        } else {
            if (ui.isImage) {
                R.layout.hs_beacon_chat_item_agent_attachment_image
            } else {
                R.layout.hs_beacon_chat_item_agent_attachment_generic
            }
        }
    }

    /**
     * Message events pick their layout by author. Types with no branch here throw
     * IllegalArgumentException instead of falling back to a default row.
     */
    fun getViewType(event: ChatItemUi): Int {
        return when (event.type) {
            ChatEventType.message -> {
                if (event.author.isCustomer) {
                    R.layout.hs_beacon_chat_item_customer_message
                } else {
                    R.layout.hs_beacon_chat_item_agent_message
                }
            }
            // The typing indicator uses the agent message layout whoever the author is, so it is
            // shown by an AgentMessageViewHolder.
            ChatEventType.isTypingMessage -> {
                R.layout.hs_beacon_chat_item_agent_message
            }
            ChatEventType.lineItem -> R.layout.hs_beacon_chat_item_line
            ChatEventType.attachment -> {
                // Attachment events must be ChatMediaUi instances; any other ChatItemUi with this
                // type fails the cast with ClassCastException.
                return getAttachmentLayout(event as ChatMediaUi)
            }
            ChatEventType.unfurledMedia -> {
                return getUnfurledMediaLayout(event.author)
            }
            else -> throw IllegalArgumentException("Cannot find a view type of this event: ${event.type}")
        }
    }

    /**
     * Each holder gets only the callbacks it uses. For example, messageFailToDeliverCallback goes
     * only to the customer message holder, and attachmentFinishedLoading only to the agent image
     * holder.
     */
    @Suppress("ComplexMethod")
    fun createViewHolder(
        parent: ViewGroup,
        viewType: Int,
        messageFailToDeliverCallback: (message: ChatItemUi) -> Unit,
        attachmentFinishedLoading: (Int) -> Unit,
        onOpenAttachment: (ChatMediaUi) -> Unit,
        attachmentUploadFailsListener: (ChatMediaUi) -> Unit,
        onTap: (url: String, view: View) -> Unit
    ): RecyclerView.ViewHolder {
        // The parent is passed so its layout params apply, but attachToRoot is false because
        // RecyclerView attaches the view itself.
        fun inflate(viewType: Int, group: ViewGroup): View =
            LayoutInflater.from(group.context).inflate(viewType, group, false)

        return when (viewType) {
            R.layout.hs_beacon_chat_item_customer_message -> {
                ChatEventViewHolder(
                    inflate(viewType, parent),
                    messageFailToDeliverCallback
                )
            }
            R.layout.hs_beacon_chat_item_agent_message -> {
                AgentMessageViewHolder(inflate(viewType, parent))
            }
            R.layout.hs_beacon_chat_item_line -> ChatLineItemViewHolder(
                inflate(
                    viewType,
                    parent
                )
            )
            R.layout.hs_beacon_chat_item_customer_attachment_image -> {
                ChatMediaViewHolder(
                    inflate(viewType, parent),
                    attachmentUploadFailsListener,
                    onTap
                )
            }
            R.layout.hs_beacon_chat_item_customer_attachment_generic -> {
                AttachmentGenericViewHolder(
                    inflate(viewType, parent),
                    onOpenAttachment,
                    attachmentUploadFailsListener
                )
            }
            R.layout.hs_beacon_chat_item_agent_attachment_image -> {
                ImageViewHolder(
                    inflate(viewType, parent),
                    attachmentFinishedLoading,
                    onTap
                )
            }
            R.layout.hs_beacon_chat_item_agent_attachment_generic -> {
                AttachmentViewHolder(
                    inflate(viewType, parent),
                    onOpenAttachment
                )
            }
            // The customer and agent unfurled-media layouts share one holder class and differ only
            // in the layout inflated.
            R.layout.hs_beacon_chat_item_customer_unfurled_media -> {
                ChatUnfurledMediaViewHolder(
                    inflate(viewType, parent)
                )
            }
            R.layout.hs_beacon_chat_item_agent_unfurled_media -> {
                ChatUnfurledMediaViewHolder(
                    inflate(viewType, parent)
                )
            }
            else -> {
                // Reached for any view type that getViewType never returns.
                throw IllegalArgumentException("Unsupported View type")
            }
        }
    }
}
