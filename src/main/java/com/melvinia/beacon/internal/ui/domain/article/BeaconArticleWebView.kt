/*
 * Renders one BeaconArticleDetails as HTML built by ArticleHtmlBuilder. Page start and finish are
 * reported to a loading callback, and link navigations go to a click callback instead of being
 * followed. Settings are applied once in init, including a mixed-content mode chosen by API level
 * and a text zoom scaled by resources and the user's font scale. When both capture flags are set,
 * onDraw also mirrors the visible page into an offscreen RGB_565 bitmap. That bitmap is dropped on
 * allocation failure, by clearCacheRunnable and in destroy.
 */
package com.melvinia.beacon.internal.ui.domain.article

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails
import com.melvinia.beacon.ui.R

internal class BeaconArticleWebView(
    c: Context,
    attrs: AttributeSet? = null
) : WebView(c, attrs) {

    /**
     * Both flags must be true for onDraw to use the offscreen bitmap; capturing is cleared on
     * allocation failure and by clearCacheRunnable.
     */
    private var capturing = false
    private var drawCacheEnabled = false
    private val baseUrl = "https://docs.vendor.example"
    private val htmlBuilder = ArticleHtmlBuilder()
    val viewportWidth = resources.getInteger(R.integer.hs_beacon_conversation_webview_viewport_px)

    /**
     * No-op defaults make client callbacks harmless before loadArticle supplies real listeners.
     */
    private var linkClickListener: (String) -> Unit = LinkClickNoOp
    private var loadingListener: (Boolean) -> Unit = LoadingNoOp

    /**
     * Created together in onDraw and cleared together in releaseBitmap, so bitmapCanvas is
     * non-null whenever cachedBitmap is.
     */
    private var cachedBitmap: Bitmap? = null
    private var bitmapCanvas: Canvas? = null

    /**
     * Ends capture, drops the bitmap and requests a redraw, which then takes the plain path;
     * destroy removes any pending post of it.
     */
    private val clearCacheRunnable = Runnable {
        capturing = false
        releaseBitmap()
        invalidate()
    }

    init {
        setupWebSettings(ArticleWebViewClient())
    }

    fun loadArticle(
        article: BeaconArticleDetails,
        linkClick: (String) -> Unit,
        loading: (Boolean) -> Unit
    ) {
        // Replaces the listeners on every load, so a previous article's callbacks stop receiving
        // events.
        linkClickListener = linkClick
        loadingListener = loading
        val html = htmlBuilder.buildHtml(article)
        // Relative URLs in the generated HTML resolve against baseUrl.
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // When enabled, the page is also drawn into an offscreen bitmap that is blitted at the scroll offset.
        if (!capturing || !drawCacheEnabled || width <= 0 || height <= 0) return
        if (cachedBitmap == null) {
            try {
                // Sized to the view at two bytes per pixel, so a 1080 by 1920 view takes 4,147,200
                // bytes.
                cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                bitmapCanvas = Canvas(cachedBitmap!!)
            } catch (ex: OutOfMemoryError) {
                releaseBitmap()
                capturing = false
            }
        }
        val bitmap = cachedBitmap ?: return

        val dx = scrollX
        val dy = scrollY

        val tmpCanvas = bitmapCanvas!!
        tmpCanvas.save()
        // Shifting by the negative scroll puts the visible region at the bitmap origin, and
        // drawing the bitmap back at (dx, dy) lines it up with the scrolled view. With scrollY
        // 500, page row 500 lands on bitmap row 0 and is drawn at y = 500.
        tmpCanvas.translate(-dx.toFloat(), -dy.toFloat())
        super.onDraw(tmpCanvas)
        tmpCanvas.restore()

        canvas.drawBitmap(bitmap, dx.toFloat(), dy.toFloat(), null)
    }

    override fun destroy() {
        releaseBitmap()
        removeCallbacks(clearCacheRunnable)
        super.destroy()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            // Keep parents from intercepting touches once a second pointer goes down.
            requestDisallowInterceptTouchEvent(true)
        }
        return super.onTouchEvent(ev)
    }

    private fun releaseBitmap() {
        if (cachedBitmap == null) return
        cachedBitmap = null
        bitmapCanvas = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebSettings(client: WebViewClient) {
        settings.apply {
            javaScriptEnabled = true
            databaseEnabled = true
            domStorageEnabled = true
            blockNetworkImage = false
            allowFileAccess = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING

            // API 21 and 22 allow all mixed content, API 23 and up use compatibility mode, and
            // older versions keep the default.
            if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP until Build.VERSION_CODES.M) {
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }

            applyFontScale(resources, this)
        }

        webViewClient = client
    }

    private fun applyFontScale(resources: Resources, settings: WebSettings) {
        val fontScale = resources.configuration.fontScale
        val desiredSize =
            resources.getInteger(R.integer.hs_beacon_conversation_desired_font_size_px)
        val unstyledSize =
            resources.getInteger(R.integer.hs_beacon_conversation_unstyled_font_size_px)
        // The multiply and divide run in integer math before the float font scale is applied. With
        // the default zoom of 100, sizes 16 and 14 and scale 1.15: 100 × 16 / 14 = 114, times 1.15
        // is 131.1, stored as 131.
        settings.textZoom = (settings.textZoom * desiredSize / unstyledSize * fontScale).toInt()
    }

    /**
     * Inner class, so each callback reads the view's current listener fields.
     */
    inner class ArticleWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            loadingListener(true)
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            loadingListener(false)
            super.onPageFinished(view, url)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            request?.url?.let { uri -> linkClickListener(uri.toString()) }!!
            // Returning true keeps the WebView from navigating; the link is only reported.
            return true // always consumed
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            linkClickListener(url)
            return true
        }
    }

    companion object {
        private val LinkClickNoOp: (String) -> Unit = { }
        private val LoadingNoOp: (Boolean) -> Unit = { }
    }
}
