/*
 * Renders conversation previews as list rows for a paginating adapter: createItemViewHolder
 * inflates the row layout and wraps it in a ConversationViewHolder, which binds one preview at a
 * time. The holder looks up its child views once, then bind runs a fixed sequence of helpers that
 * each set text or visibility on them. Several helpers touch the same views, so their order in
 * bind decides the final state. Row clicks go to the itemClick callback that bind receives.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_INCLUSIVE
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.pagination.LoadMoreAdapter
import com.melvinia.beacon.internal.ui.common.widget.ParticipantsView
import com.melvinia.beacon.internal.ui.extensions.fromHtml
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.relativeTime
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconConversationPreview
import com.melvinia.beacon.internal.ui.model.BeaconConversationThreadPreview
import com.melvinia.beacon.internal.ui.model.BeaconPreviousMessageCreatedBy
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

internal class ConversationsAdapter(
    itemClick: (BeaconConversationPreview) -> Unit,
    beaconColours: BeaconColours,
    private val stringResolver: BeaconStrings
) : LoadMoreAdapter<BeaconConversationPreview>(itemClick, false) {

    override fun createItemViewHolder(parent: ViewGroup): LoadMoreAdapter.ItemViewHolder<BeaconConversationPreview> {
        val view = LayoutInflater.from(parent.context)
            .inflate(getItemLayout(), parent, false)

        // Each holder gets the string resolver so it can build its own labels and locale-aware
        // times.
        return ConversationViewHolder(view, stringResolver)
    }

    override fun getItemLayout(): Int =
        R.layout.hs_beacon_item_conversations

    class ConversationViewHolder(
        override val containerView: View,
        private val stringResolver: BeaconStrings
    ) : LoadMoreAdapter.ItemViewHolder<BeaconConversationPreview>(containerView),
        LayoutContainer {

        /**
         * Child views are looked up once, when the holder is created, and reused for every preview
         * bound to it.
         */
        private val receivedView: TextView = containerView.findViewById(R.id.conversations_item_received)
        private val lastThreadView: TextView = containerView.findViewById(R.id.conversations_item_last_thread)
        private val firstThreadView: TextView = containerView.findViewById(R.id.conversations_item_first_thread)
        private val lastUpdatedView: TextView = containerView.findViewById(R.id.conversations_item_last_updated)
        private val lastUpdatedLabelView: TextView =
            containerView.findViewById(R.id.conversations_item_last_updated_label)
        private val infoLayout: View = containerView.findViewById(R.id.conversations_info_layout)
        private val totalThreadsView: TextView = containerView.findViewById(R.id.conversations_item_total_threads)
        private val agentsView: ParticipantsView = containerView.findViewById(R.id.conversations_item_agents)

        /**
         * These labels do not depend on the preview, but they are reapplied on every bind.
         */
        private fun bindLabels() {
            // The bold span covers only the receivedLabel part. For example, "Received" + " " +
            // label makes characters 0 to 8 bold.
            val receivedText = stringResolver.receivedLabel + " " + stringResolver.waitingForAnAnswerLabel
            val receivedLabel = SpannableStringBuilder(receivedText)
            receivedLabel.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                stringResolver.receivedLabel.length,
                SPAN_EXCLUSIVE_INCLUSIVE
            )
            receivedView.text = receivedLabel
            lastUpdatedLabelView.text = stringResolver.lastUpdatedPrefix
        }

        private fun bindAgents(preview: BeaconConversationPreview) {
            // An empty agents list hides the participants view instead of rendering an empty one.
            if (preview.agents.isNotEmpty()) {
                agentsView.renderParticipants(preview.agents)
                agentsView.show()
            } else {
                agentsView.hide()
            }
        }

        private fun bindLastThread(preview: BeaconConversationThreadPreview) {
            // The last-thread text is shown only when its author is known and is not the user; a
            // null createdBy or a self-authored thread hides it.
            preview.createdBy?.let {
                if (it.isSelf()) {
                    lastThreadView.hide()
                } else {
                    lastThreadView.text = preview.preview
                    lastThreadView.show()
                }
            } ?: lastThreadView.hide()
        }

        /**
         * by is the first thread's author. If the user wrote it and there is no last thread, the
         * label is shown; if the user wrote it and there is a last thread, bindReceivedVisibility
         * decides; any other author hides it.
         */
        private fun bindReceived(by: BeaconPreviousMessageCreatedBy, preview: BeaconConversationPreview) {
            if (by.isSelf() && preview.lastThread == null) {
                receivedView.show()
            } else if (by.isSelf()) {
                bindReceivedVisibility(preview)
            } else {
                receivedView.hide()
            }
        }

        private fun bindFirstThread(preview: BeaconConversationPreview) {
            // Example: a subject of "  " counts as blank, so the first thread's preview, converted
            // from HTML, is shown instead; if that is also missing, the text is empty.
            firstThreadView.text =
                preview.subject.takeIf { !it.isNullOrBlank() }
                    ?: preview.firstThread?.preview?.fromHtml()
                    ?: ""
        }

        private fun bindReceivedVisibility(preview: BeaconConversationPreview) {
            // Only a last thread known to be written by someone else hides the label; a null last
            // thread or author gives null, which is not equal to false, so the label is shown.
            if (preview.lastThread?.createdBy?.isSelf() == false)
                receivedView.hide()
            else
                receivedView.show()
        }

        @SuppressLint("SetTextI18n")
        private fun bindLastUpdated(preview: BeaconConversationPreview) {
            // With a last thread, the info block and last-thread line are shown, but
            // bindLastThread may hide that line again; receivedView is hidden here, and
            // bindReceivedState, which runs later, sets its final visibility.
            preview.lastThread?.let { last ->
                receivedView.hide()
                lastThreadView.show()
                infoLayout.show()
                bindLastThread(last)
                // The leading space separates the relative time from the prefix label set in
                // bindLabels.
                lastUpdatedView.text =
                    " ${relativeTime(last.createdAt, stringResolver.getLocale())}"
            } ?: run {
                infoLayout.hide()
                lastThreadView.hide()
            }
        }

        private fun bindReceivedState(preview: BeaconConversationPreview) {
            // A missing first thread or unknown author hides the received label.
            preview.firstThread?.createdBy?.let { createdBy ->
                bindReceived(createdBy, preview)
            } ?: receivedView.hide()
        }

        private fun bindThreadCount(preview: BeaconConversationPreview) {
            // The count is shown only when there is a last thread, the same case in which
            // bindLastUpdated shows the info layout.
            if (preview.lastThread != null) {
                totalThreadsView.show()
                totalThreadsView.text = preview.threadCount.toString()
            } else {
                totalThreadsView.hide()
            }
        }

        override fun bind(message: BeaconConversationPreview, itemClick: (BeaconConversationPreview) -> Unit) {
            // Order matters: bindReceivedState runs after bindLastUpdated, which hides
            // receivedView, so its decision is the one that stays.
            bindLabels()
            bindFirstThread(message)
            bindLastUpdated(message)
            bindThreadCount(message)
            bindAgents(message)
            bindReceivedState(message)
            // The listener is replaced on every bind so a reused row reports the preview it
            // currently shows.
            containerView.findViewById<LinearLayout>(R.id.conversation_item_root).setOnClickListener {
                itemClick(message)
            }
        }
    }
}
