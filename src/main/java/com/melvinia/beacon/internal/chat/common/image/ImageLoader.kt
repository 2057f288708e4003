package com.melvinia.beacon.internal.chat.common.image

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Loads a file on this device into the view; onLoaded runs once the image is shown, and not when
 * loading fails.
 */
internal class ImageLoader(private val imageView: ImageView) {

    fun loadImage(uri: Uri, onLoaded: () -> Unit) {
        Glide.with(imageView)
            .load(uri)
            .listener(onReady<Drawable>(onLoaded))
            .into(imageView)
    }

    fun loadGif(uri: Uri, onLoaded: () -> Unit) {
        Glide.with(imageView)
            .asGif()
            .load(uri)
            .listener(onReady<GifDrawable>(onLoaded))
            .into(imageView)
    }

    private fun <R> onReady(onLoaded: () -> Unit) = object : RequestListener<R> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<R>?,
            isFirstResource: Boolean
        ): Boolean = false

        override fun onResourceReady(
            resource: R,
            model: Any?,
            target: Target<R>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            onLoaded()
            return false
        }
    }
}
