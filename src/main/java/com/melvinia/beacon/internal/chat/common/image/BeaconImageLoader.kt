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
 * Loads an image from a url into the view. onLoadStarted runs before the request, onLoadFinished
 * once it ends (true when the image is shown) and onLoadError after a failure. A file on this
 * device is loaded by its uri; onLoaded runs once it is shown, and not when loading fails.
 */
internal class BeaconImageLoader(private val imageView: ImageView) {

    fun loadImage(
        url: String,
        onLoadStarted: () -> Unit,
        onLoadFinished: (Boolean) -> Unit,
        onLoadError: () -> Unit
    ) {
        onLoadStarted()
        Glide.with(imageView)
            .load(url)
            .listener(listener<Drawable>(onLoadFinished, onLoadError))
            .into(imageView)
    }

    fun loadGif(
        url: String,
        onLoadStarted: () -> Unit,
        onLoadFinished: (Boolean) -> Unit,
        onLoadError: () -> Unit
    ) {
        onLoadStarted()
        Glide.with(imageView)
            .asGif()
            .load(url)
            .listener(listener<GifDrawable>(onLoadFinished, onLoadError))
            .into(imageView)
    }

    fun loadImage(uri: Uri, onLoaded: () -> Unit) = loadImage(uri.toString(), {}, { if (it) onLoaded() }, {})

    fun loadGif(uri: Uri, onLoaded: () -> Unit) = loadGif(uri.toString(), {}, { if (it) onLoaded() }, {})

    private fun <R> listener(
        onLoadFinished: (Boolean) -> Unit,
        onLoadError: () -> Unit
    ) = object : RequestListener<R> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<R>?,
            isFirstResource: Boolean
        ): Boolean {
            onLoadFinished(false)
            onLoadError()
            return false
        }

        override fun onResourceReady(
            resource: R,
            model: Any?,
            target: Target<R>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            onLoadFinished(true)
            return false
        }
    }
}
