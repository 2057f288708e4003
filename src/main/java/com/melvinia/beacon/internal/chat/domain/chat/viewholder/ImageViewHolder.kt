/*
 * Renders an agent's image or GIF attachment. bind resets the error and progress containers,
 * stores the item in attachmentUi, applies the localized strings and content description, and then
 * starts a load through BeaconImageLoader, chosen by isGif. The loader callbacks drive the view
 * states: start shows progress, an error shows the tap-to-retry container, and finish hides
 * progress. A successful finish reports the holder's position through onFinishedLoading.
 * attachmentUi must be assigned before applyStrings runs and before any retry tap, because both
 * read it.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholder

import android.view.View
import app.di.KoinAccess
import com.melvinia.beacon.internal.chat.common.image.BeaconImageLoader
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.show
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_chat_item_agent_attachment_image.*
import org.koin.core.inject

internal class ImageViewHolder(
    override val containerView: View,
    private val onFinishedLoading: (Int) -> Unit,
    val onImageTap: ((url: String, imageView: View) -> Unit)
) : ChatItemViewHolder<ChatMediaUi>(containerView),
    KoinAccess,
    LayoutContainer {

    /**
     * Koin's inject() is a lazy delegate, so the strings are resolved on first use in
     * applyStrings.
     */
    private val strings: BeaconStrings by inject()

    /**
     * This is assigned in bind. Reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var attachmentUi: ChatMediaUi

    override fun bind(event: ChatMediaUi) {
        chatItemImageAgent.apply {
            setOnClickListener {
                // The image view itself is handed to the tap callback along with the url.
                onImageTap.invoke(event.url, chatItemImageAgent)
            }
        }
        chatItemImageAgent.clipToOutline = true
        // Both state containers are cleared so that a recycled holder does not show the previous
        // item's error or progress before the new load reports back.
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.hide()
        // This must come before applyStrings, which reads attachmentUi.name.
        attachmentUi = event
        applyStrings()

        if (event.isGif) {
            loadGif(event.url)
        } else {
            loadImage(event.url)
        }

        bindAuthorAvatar(event)
    }

    private fun applyStrings() {
        chatItemTapToRetryText.setText(strings.chatTapToRetry)
        chatItemImageDownloadFailed.setText(strings.chatDownloadAttachmentError)
        chatItemDownloadingText.setText(strings.downloadingImageAttachmentText)
        chatItemImageAgent.contentDescription = attachmentUi.name
    }

    private fun loadGif(url: String) {
        // A new loader wraps the same ImageView on each call, whether from the first bind or from
        // a retry.
        BeaconImageLoader(chatItemImageAgent)
            .loadGif(
                url,
                onLoadStarted = { showDownloadingState() },
                onLoadFinished = { wasSuccessful ->
                    onLoadFinished(wasSuccessful)
                },
                onLoadError = {
                    showLoadError()
                }
            )
    }

    private fun loadImage(url: String) {
        BeaconImageLoader(chatItemImageAgent)
            .loadImage(
                url,
                onLoadStarted = {
                    showDownloadingState()
                },
                onLoadFinished = { wasSuccessful ->
                    onLoadFinished(wasSuccessful)
                },
                onLoadError = {
                    showLoadError()
                }
            )
    }

    private fun showLoadError() {
        chatItemDownloadingContainer.hide()
        // The retry listener is set when the error appears and reloads the url of the currently
        // bound attachment, a GIF as a GIF.
        chatItemTapToRetry.setOnClickListener {
            // The item is read when the tap happens, not captured at error time, so a retry after
            // rebinding loads the current attachment.
            if (attachmentUi.isGif) loadGif(attachmentUi.url) else loadImage(attachmentUi.url)
        }
        chatItemImageErrorContainer.show()
    }

    /**
     * Progress is hidden whatever the outcome. A failure only hides it here, and the error view is
     * left to onLoadError.
     */
    private fun onLoadFinished(wasSuccessful: Boolean) {
        chatItemDownloadingContainer.hide()
        if (wasSuccessful) {
            // layoutPosition is the holder's position as of the latest layout pass.
            onFinishedLoading(layoutPosition)
        }
    }

    private fun showDownloadingState() {
        // Hiding the error first means a retry replaces the error view with progress as soon as
        // the new load starts.
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.show()
    }

    // The avatar is only shown when the previous message came from a different author
    private fun bindAuthorAvatar(media: ChatMediaUi) {
        chatItemRootContainer.setupViewDependingOnPreviousMessage(
            media.isPreviousMessageFromSameAuthor,
            normalMessageAction = {
                chatItemAuthorAvatar.invisible()
            },
            initialMessageAction = {
                chatItemAuthorAvatar.renderOrInitials(
                    media.author.initialsForDisplay(),
                    media.author.photo
                )
                chatItemAuthorAvatar.show()
            }
        )
    }
}
