package com.melvinia.beacon.internal.ui.common.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Loads the <img> sources of HTML text with Glide. Each image starts as an empty placeholder and
 * fills in once loaded, scaled down to the width of the text view when wider.
 */
internal class GlideImageGetter(private val textView: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable {
        val placeholder = ImagePlaceholder()
        Glide.with(textView)
            .load(source)
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    val availableWidth = textView.width - textView.paddingLeft - textView.paddingRight
                    var width = resource.intrinsicWidth
                    var height = resource.intrinsicHeight
                    if (availableWidth in 1 until width) {
                        height = height * availableWidth / width
                        width = availableWidth
                    }
                    resource.setBounds(0, 0, width, height)
                    placeholder.setBounds(0, 0, width, height)
                    placeholder.image = resource
                    // Setting the text again lays it out with the image's new size.
                    textView.text = textView.text
                }

                override fun onLoadCleared(placeholderDrawable: Drawable?) = Unit
            })
        return placeholder
    }

    /**
     * Draws the loaded image, or nothing until it arrives.
     */
    private class ImagePlaceholder : Drawable() {
        var image: Drawable? = null

        override fun draw(canvas: Canvas) {
            image?.draw(canvas)
        }

        override fun setAlpha(alpha: Int) = Unit

        override fun setColorFilter(colorFilter: ColorFilter?) = Unit

        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
