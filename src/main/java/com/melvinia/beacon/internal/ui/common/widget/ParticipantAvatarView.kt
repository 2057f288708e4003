/*
 * Stacks an initials TextView and, above it, an ImageView inside a frame with the avatar
 * background, and renderOrInitials picks which one shows. Images are loaded with Glide and
 * circle-cropped, so they fit the round background.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

/**
 * A round avatar: the person's image when there is one, otherwise their initials.
 */
internal class ParticipantAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val initialsView = TextView(context).apply {
        gravity = Gravity.CENTER
        // The initials keep this fixed colour whatever the beacon colour is.
        setTextColor(ContextCompat.getColor(context, R.color.hs_beacon_toolbar_text_light))
    }

    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }

    init {
        setBackgroundResource(R.drawable.hs_beacon_avatar_background)
        addView(initialsView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added second, the image draws over the initials, which the image branch leaves visible
        // underneath.
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * The image wins over the initials; a blank or missing image shows the initials.
     */
    fun renderOrInitials(initials: String, image: String?) {
        initialsView.text = initials
        if (image.isNullOrBlank()) {
            // Clearing cancels a pending load for an earlier image, so that image cannot arrive
            // after the view has switched to initials, as when the view is reused.
            Glide.with(this).clear(imageView)
            imageView.hide()
            initialsView.show()
        } else {
            imageView.show()
            Glide.with(this)
                .load(image)
                .apply(RequestOptions.circleCropTransform())
                .into(imageView)
        }
    }
}
