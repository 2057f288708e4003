/*
 * Builds the panel of contact options as a LinearLayout that inflates its own children once it
 * finishes inflating. Text comes from Koin-injected strings and colour from Koin-injected colours,
 * and both are applied at inflation and again on every showOptions call. Callers wire the three
 * buttons through setClickListeners and choose which options appear through showOptions. Both
 * calls touch child views that exist only after onFinishInflate has run.
 */
package com.melvinia.beacon.internal.ui.domain.home

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import app.di.KoinAccess
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColour
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.applyReducedAlphaBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconAgent
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_ask_chooser.view.*
import org.koin.core.inject

/**
 * JvmOverloads generates the one-, two- and three-argument constructors, so the view can be built
 * from code or from XML.
 */
internal class AskChooserView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAccess {

    private val stringResolver: BeaconStrings by inject()
    private val colours: BeaconColours by inject()

    // Alpha of the beacon colour used as the icons' background tint
    private val tintAlpha = 128

    /**
     * Each listener only forwards to its callback, and calling this again replaces the earlier
     * callbacks.
     */
    fun setClickListeners(
        messageOnClick: () -> Unit,
        chatOnClick: () -> Unit,
        previousMessageOnClick: () -> Unit
    ) {
        homeAskPreviousMessagesButton.setOnClickListener { previousMessageOnClick() }
        homeAskChatChooseChat.setOnClickListener { chatOnClick() }
        homeAskChooseEmail.setOnClickListener { messageOnClick() }
    }

    fun showOptions(
        showChat: Boolean,
        showPreviousMessages: Boolean,
        agents: List<BeaconAgent>
    ) {
        // Text and colours are re-rendered each time the options are shown, not only at inflation.
        render()

        // The message option is always shown; the chat option and previous messages follow their
        // flags.
        homeAskChooseEmailContainer.show(true)
        homeAskChatChooseChatContainer.show(showChat)
        homeAskPreviousMessagesButton.show(showPreviousMessages)

        // The agent list is handed over as given, and renderAgentsOrHide decides whether the row
        // appears.
        homeAskAgents.renderAgentsOrHide(agents)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // This attaches the layout's children directly to this LinearLayout, so the synthetic view
        // lookups in this class resolve against them.
        inflate(context, R.layout.hs_beacon_view_ask_chooser, this)

        render()
    }

    private fun render() {
        bindText()
        applyColours()
    }

    private fun bindText() {
        homeAskTitle.text = stringResolver.wereHereToHelp
        homeAskSubTitle.text = stringResolver.whatMethodWorks
        homeAskPreviousMessagesButton.text = stringResolver.previousMessages

        // Chat
        homeAskChooseChatTitle.text = stringResolver.chatButtonLabel
        homeAskChooseChatDescription.text = stringResolver.beaconDescription
        // The image descriptions reuse the button labels, so accessibility services read the same
        // text as the titles.
        homeAskChooseChatImage.contentDescription = stringResolver.chatButtonLabel

        // Email
        homeAskChooseEmailTitle.text = stringResolver.messageButtonLabel
        homeAskChooseEmailDescription.text = stringResolver.noTimeToWaitAroundMessage
        homeAskChooseEmailImage.contentDescription = stringResolver.messageButtonLabel
    }

    private fun applyColours() {
        homeAskChooseEmailImage.applyImageColours(colours)
        homeAskChooseChatImage.applyImageColours(colours)

        homeAskToolBarExtension.applyBeaconColour(colours)
        homeAskToolBarExtensionBehindMessage.applyBeaconColour(colours)

        homeAskTitle.applyBeaconTextColour(colours)
        homeAskSubTitle.applyReducedAlphaBeaconTextColour(colours)
    }

    /**
     * The image gets the full beacon colour, while its background gets the same colour with its
     * alpha replaced by tintAlpha. For example, 0xFF2196F3 becomes 0x802196F3, about half opaque.
     */
    private fun ImageView.applyImageColours(beaconColours: BeaconColours) {
        applyBeaconColor(colours)
        backgroundTintList =
            ColorStateList.valueOf(ColorUtils.setAlphaComponent(beaconColours.beaconColour, tintAlpha))
    }
}
