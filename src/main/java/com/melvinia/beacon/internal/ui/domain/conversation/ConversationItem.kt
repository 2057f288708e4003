/*
 * Renders each thread of one conversation as a row in a paginated list. ConversationItem inflates
 * the conversation row layout and gives each row a ConversationViewHolder, passing down the
 * conversation id, the attachment callback and the string resolver. bind fills a row in a fixed
 * order: sent label, author header, relative date, body, then attachment links. Clicks on the row
 * as a whole do nothing; only the attachment views forward clicks, calling attachmentClick with
 * the attachment and conversationId.
 */
package com.melvinia.beacon.internal.ui.domain.conversation

import android.graphics.Typeface.BOLD
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_INCLUSIVE
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatTextView
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.pagination.LoadMoreAdapter
import com.melvinia.beacon.internal.ui.common.pagination.LoadMoreAdapter.ItemViewHolder
import com.melvinia.beacon.internal.ui.common.widget.ParticipantAvatarView
import com.melvinia.beacon.internal.ui.extensions.formatTextAsHtmlWithImages
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.relativeTime
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconAttachment
import com.melvinia.beacon.internal.ui.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.ui.model.BeaconThreadUI
import com.melvinia.beacon.ui.R

internal class ConversationItem(
    private val conversationId: String,
    private val attachmentClick: (BeaconAttachment, String) -> Unit,
    private val stringResolver: BeaconStrings
) : LoadMoreAdapter<BeaconThreadUI>(NoOpItemClick, true) {

    override fun createItemViewHolder(parent: ViewGroup): ItemViewHolder<BeaconThreadUI> {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Passing parent with attachToRoot false gives the view the parent's layout params without
        // adding it to the parent.
        val view = layoutInflater.inflate(getItemLayout(), parent, false)
        return ConversationViewHolder(
            view,
            attachmentClick,
            conversationId,
            stringResolver
        )
    }

    /**
     * Passed to the base adapter as the row click handler, so the itemClick that bind receives
     * ignores every thread.
     */
    private object NoOpItemClick : Function1<BeaconThreadUI, Unit> {
        override fun invoke(p1: BeaconThreadUI) {}
    }

    @LayoutRes
    override fun getItemLayout() = R.layout.hs_beacon_item_conversation

    class ConversationViewHolder(
        private val rootView: View,
        private val attachmentClick: (BeaconAttachment, String) -> Unit,
        private val conversationId: String,
        private val stringResolver: BeaconStrings
    ) : ItemViewHolder<BeaconThreadUI>(rootView) {

        private val ownerImage: ParticipantAvatarView = rootView.findViewById(R.id.conversation_owner_image)
        private val ownerLabel: TextView = rootView.findViewById(R.id.conversation_owner_label)
        private val messageReceived: TextView = rootView.findViewById(R.id.conversation_thread_sent)
        private val threadDate: TextView = rootView.findViewById(R.id.conversation_thread_date)
        private val threadBody: TextView = rootView.findViewById(R.id.conversation_thread_body)
        private val attachmentsContainer: LinearLayout = rootView.findViewById(R.id.conversation_attachments)

        override fun bind(
            thread: BeaconThreadUI,
            itemClick: Function1<BeaconThreadUI, Unit>
        ) {
            // Runs for every row, but each author branch below then sets the sent label's
            // visibility, so the text only appears where that branch allows it.
            bindSentLabel()

            // Each branch sets the visibility of messageReceived, ownerImage and ownerLabel.
            // Holders are reused, so this keeps one author's header state from carrying over into
            // a row for another author.
            when (thread.author) {
                is BeaconThreadAuthor.Customer -> bindCustomerAuthor(thread.author)
                is BeaconThreadAuthor.Self -> bindSelfAuthor(isFirstItem(adapterPosition))
                is BeaconThreadAuthor.Unknown -> bindUnknownAuthor()
            }

            bindThreadDate(thread.createdAt)
            bindBody(thread.body)
            bindAttachments(thread.attachments, attachmentClick, conversationId)
        }

        private fun bindAttachments(
            attachments: List<BeaconAttachment>,
            attachmentClick: (BeaconAttachment, String) -> Unit,
            conversationId: String
        ) {
            attachmentsContainer.let { container ->
                if (attachments.isNotEmpty()) {
                    // Clears the links from the thread this holder last showed. An empty list
                    // skips this and only hides the container, so any old links stay inside it,
                    // hidden.
                    container.removeAllViews()
                    attachments.forEach { item ->
                        val layoutInflater = LayoutInflater.from(rootView.context)
                        val itemView = layoutInflater
                            .inflate(
                                R.layout.hs_beacon_view_conversation_attachment,
                                container,
                                false
                            ) as AppCompatTextView
                        itemView.text = item.filename
                        // The listener keeps this attachment, so a tap on any link reports its own
                        // file, together with this conversation's id.
                        itemView.setOnClickListener(
                            ConversationItem.AttachmentClickListener(
                                item,
                                this,
                                attachments,
                                attachmentClick,
                                conversationId
                            )
                        )
                        container.addView(itemView)
                    }
                    container.show()
                } else {
                    container.hide()
                }
            }
        }

        private fun bindUnknownAuthor() {
            messageReceived.hide()
            ownerImage.hide()
            ownerLabel.hide()
        }

        private fun bindSelfAuthor(isFirstItem: Boolean) {
            ownerImage.hide()
            ownerLabel.text = stringResolver.youLabel
            ownerLabel.show()
            messageReceived.show(isFirstItem)
        }

        private fun bindCustomerAuthor(author: BeaconThreadAuthor.Customer) {
            messageReceived.hide()
            // The avatar gets both the initials and the image, so it can draw either one.
            ownerImage.renderOrInitials(author.initials, author.image)
            ownerImage.show()

            // A customer without a name keeps the avatar but hides the label, so no blank name
            // line is left in the row.
            if (author.name != null) {
                ownerLabel.text = author.name
                ownerLabel.show()
            } else {
                ownerLabel.hide()
            }
        }

        private fun bindThreadDate(date: String) {
            // The thread's raw date string is turned into relative text using the locale from the
            // string resolver.
            threadDate.text = relativeTime(date, stringResolver.getLocale())
        }

        private fun bindBody(body: String) {
            // An empty body hides the text view, so a reused row does not show the previous
            // thread's text.
            if (body.isNullOrEmpty()) {
                threadBody.hide()
            } else {
                threadBody.text = body
                // Without LinkMovementMethod, links in the body would be drawn but would not
                // respond to taps.
                threadBody.movementMethod = LinkMovementMethod.getInstance()
                // Runs after the raw body has been assigned as the view's text.
                threadBody.formatTextAsHtmlWithImages()
                threadBody.show()
            }
        }

        // Bold "received" label followed by the waiting-for-answer text
        private fun bindSentLabel() {
            val span = SpannableStringBuilder(
                stringResolver.receivedLabel + " " + stringResolver.waitingForAnAnswerLabel
            )
            // Only the received label is bold. For example, a 4-character label bolds indices 0 to
            // 4, and the space plus the waiting text stay plain. The builder is not edited
            // afterwards, so the inclusive end flag changes nothing here.
            span.setSpan(
                StyleSpan(BOLD),
                0, stringResolver.receivedLabel.length,
                SPAN_EXCLUSIVE_INCLUSIVE
            )
            messageReceived.text = span
        }

        /**
         * Only the row at position 0 counts as first.
         */
        private fun isFirstItem(adapterPosition: Int) = adapterPosition == 0
    }

    /**
     * Holds the attachment and conversation id for one link view. onClick passes these two to
     * attachmentClick.
     */
    private class AttachmentClickListener(
        private val item: BeaconAttachment,
        private val conversationItemView: ConversationViewHolder,
        private val attachments: List<BeaconAttachment>,
        private val attachmentClick: (BeaconAttachment, String) -> Unit,
        private val conversationId: String
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            attachmentClick(item, conversationId)
        }
    }
}
