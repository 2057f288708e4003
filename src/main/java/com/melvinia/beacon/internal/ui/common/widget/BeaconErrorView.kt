/*
 * A linear layout that shows an empty-state or error panel with a title, description, image and an
 * optional action button. Each public show method first sets up or hides the button, then
 * updateAndShow fills in the text and image and makes the whole view visible. Strings come from
 * the injected BeaconStrings. The child views are added in onFinishInflate, so the show methods
 * rely on that having run first.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import app.chat.contract.ViewState
import app.di.KoinAccess
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_view_error.view.*
import org.koin.core.inject

internal class BeaconErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(
    context,
    attrs,
    defStyleAttr
), KoinAccess {

    private val stringResolver: BeaconStrings by inject()
    private val colours: BeaconColours by inject()

    /**
     * The button is shown with this text and handler only when onClick is non-null; otherwise it
     * is hidden and buttonText is ignored.
     */
    private fun setCustomAction(buttonText: String, onClick: (() -> Unit)? = null) {
        if (onClick != null) {
            val button = beaconErrorActionButton
            button.text = buttonText

            button.show()

            button.setOnClickListener {
                onClick()
            }
        } else {
            beaconErrorActionButton.hide()
        }
    }

    private fun setRetry(retry: (() -> Unit)? = null) {
        setCustomAction(stringResolver.tryAgainLabel, retry)
    }

    private fun updateAndShow(title: String, description: String, @DrawableRes imageRes: Int) {
        beaconErrorTitle.text = title
        // An empty title, as passed by the exception-based showError and by
        // showMisconfiguredError, hides the title view.
        beaconErrorTitle.show(condition = title.isNotEmpty())

        beaconErrorDescription.text = description
        beaconErrorDescription.show()

        beaconErrorImage.setImageResource(imageRes)

        show()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Passing this as the root attaches the error layout's children directly to this view.
        inflate(context, R.layout.hs_beacon_view_error, this)
    }

    fun showEmpty(
        title: String,
        description: String,
        actionButtonText: String = "",
        actionOnClick: (() -> Unit)? = null
    ) {
        // With the default arguments, onClick is null, so no button is shown.
        setCustomAction(actionButtonText, actionOnClick)
        updateAndShow(title, description, R.drawable.hs_beacon_ic_search_empty)
    }

    fun showError(error: ViewState.ErrorState, retry: (() -> Unit)? = null) {
        setRetry(retry)
        // The message is derived from the exception, and the empty title keeps the title hidden.
        updateAndShow("", stringResolver.getErrorMessage(error.exception), R.drawable.hs_beacon_ic_error)
    }

    fun showError(title: String, description: String, retry: (() -> Unit)? = null) {
        setRetry(retry)
        updateAndShow(title, description, R.drawable.hs_beacon_error_blocks)
    }

    fun showMisconfiguredError() {
        // This state offers no action, so the button is hidden without setting a listener.
        beaconErrorActionButton.hide()
        updateAndShow("", stringResolver.configError, R.drawable.hs_beacon_ic_config_error)
    }
}
