/*
 * Builds a frame holding one indeterminate ProgressBar, centred at its own size and tinted with
 * the injected colours as soon as the view is constructed.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.di.KoinAccess
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import org.koin.core.inject

/**
 * A full-size, centred progress spinner in the beacon colour, shown while a screen loads.
 */
internal class BeaconLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), KoinAccess {

    /**
     * inject is lazy, but init reads it, so Koin must be started before this view is created or
     * inflated.
     */
    private val colours: BeaconColours by inject()

    private val progressBar = ProgressBar(context).apply {
        isIndeterminate = true
    }

    init {
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        progressBar.applyBeaconColor(colours)
    }
}
