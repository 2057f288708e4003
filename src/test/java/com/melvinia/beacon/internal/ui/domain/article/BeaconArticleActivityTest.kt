/*
 * Drives BeaconArticleActivity under Robolectric against the server held by the class-wide
 * StubServerRule. Each test first clears the server's failure rules and builds Beacon with the
 * server's beacon id. It then reaches an article either through BeaconActivity.open and two
 * startNextScreen calls, or by building the activity from createIntent or from an intent that
 * another screen started. The screens fill in after the calls return, so every check polls with
 * waitUntil. The helpers card, title, webView and clickLink all read the stack's child at index 0,
 * so they follow whichever card is on top.
 */
package com.melvinia.beacon.internal.ui.domain.article

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.startNextScreen
import testsupport.texts
import testsupport.waitUntil
import testsupport.StubServerRule

@RunWith(RobolectricTestRunner::class)
class BeaconArticleActivityTest {

    /**
     * Application context used to open screens, read string resources and read intents recorded by
     * its shadow.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The server is shared by every test in the class through the ClassRule, so paths failed
        // by an earlier test with failPath must be cleared here.
        server.clearFailures()
        // Every test starts from a Beacon built with the server's beacon id.
        Beacon.Builder().withBeaconId(server.beaconId).build()
    }

    @Test
    fun anArticleShowsItsTitleBodyAndRelatedArticles() {
        // The first screen this call starts is skipped, and the second one started is the article
        // screen.
        BeaconActivity.open(app, BeaconScreens.ARTICLE_SCREEN, listOf("a1001"))
        startNextScreen()
        val article = startNextScreen() as BeaconArticleActivity
        // title() stays null until a card with a title exists, so waiting on the title also waits
        // for the load.
        waitUntil { article.title() == "Getting started with your account" }
        // The article HTML is the data last passed to the web view's loadDataWithBaseURL, as
        // recorded by its shadow.
        val page = shadowOf(article.webView()).lastLoadDataWithBaseURL.data
        // The page must hold both the article text and a reference to the bundled stylesheet; the
        // page itself is the failure message.
        assertTrue(page, "Create your account from the sign-up page" in page && "android_res/raw/hs_beacon_article.css" in page)
        assertTrue(article.texts.toString(), article.texts.containsAll(listOf("Reset your password", "Change your email address")))

        // bound again into the same card, the related articles show once
        val stack = article.findViewById<ArticleCardStackView>(R.id.articleCardStackView)
        // A lambda, so the count is read again from the card view after it is bound a second time.
        val related = { article.card().findViewById<ViewGroup>(R.id.articleRelatedContainer).childCount }
        val rows = related()
        // Binds position 0 into the card view that already shows it, the way an adapter reuses a
        // view; the row count must not grow.
        stack.adapter!!.getView(0, article.card(), stack)
        assertEquals(rows, related())
    }

    @Test
    fun relatedAndLinkedArticlesOpenInPlaceAndOtherLinksInACustomTab() {
        val article = open("a1001")
        // Related rows are found by a tag equal to the article id. Clicking one replaces the top
        // card in this same activity.
        article.card().findViewWithTag<View>("a1003").performClick()
        waitUntil { article.title() == "Change your email address" }

        article.card().findViewWithTag<View>("a1001").performClick()
        waitUntil { article.title() == "Getting started with your account" }
        // Passes the URL to the web view client as a tapped link would. A docs article link loads
        // that article in place.
        article.clickLink("https://docs.example.com/article/2-reset-password")
        waitUntil { article.title() == "Reset your password" }

        // A link to any other host is not loaded in place: an ACTION_VIEW intent for the exact URL
        // is started, and the top card keeps its title.
        article.clickLink("https://example.org/elsewhere")
        val tab = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://example.org/elsewhere", tab.dataString)
        assertEquals("Reset your password", article.title())
    }

    @Test
    fun closingACardShowsThePreviousOneAndTheLastFinishes() {
        val article = open("a1002")
        // Pushes a second card over the first.
        article.card().findViewWithTag<View>("a1005").performClick()
        waitUntil { article.title() == "When your account is locked" }

        // Closing the top card brings back the one beneath it, and closing the last card finishes
        // the activity.
        article.card().findViewById<View>(R.id.articleClose).performClick()
        waitUntil { article.title() == "Reset your password" }
        article.card().findViewById<View>(R.id.articleClose).performClick()
        assertTrue(article.isFinishing)
    }

    @Test
    fun anUnknownArticleSaysSoThenHomeShowsItsSnack() {
        BeaconActivity.open(app, BeaconScreens.DEFAULT, emptyList())
        startNextScreen()
        val home = startNextScreen() as HomeActivity
        waitUntil { "Getting started with your account" in home.texts }
        // The pattern matches only this article's path, so home still loads and only opening the
        // article gets a 404.
        server.failPath(".*/docs/a1001", 404)
        home.findViewById<RecyclerView>(R.id.answersArticleRecycler).getChildAt(0).performClick()
        val started = shadowOf(home).nextStartedActivityForResult
        // Robolectric only records the started intent, so the test builds the article screen from
        // it.
        val article = Robolectric.buildActivity(BeaconArticleActivity::class.java, started.intent).setup().get()

        val notFound = app.getString(R.string.hs_beacon_error_article_not_found)
        waitUntil { notFound in article.texts }
        // The screen finishes only after the not-found message has shown for a while, so the main
        // looper's clock is advanced two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(article.isFinishing)
        assertEquals(2002, shadowOf(article).resultCode)
        // Results are handed back by hand; home shows the same not-found text after receiving
        // 2002.
        shadowOf(home).receiveResult(started.intent, 2002, null)
        waitUntil { notFound in home.texts }
    }

    @Test
    fun otherErrorsShowASnackOverACardOrReturn2002WithoutOne() {
        // Only the related article fails, so a1001 itself opens normally.
        server.failPath(".*/docs/a1003", 500)
        val article = open("a1001")
        article.card().findViewWithTag<View>("a1003").performClick()
        // With a card already on screen, the error appears over it and the top card stays as it
        // was.
        waitUntil { article.texts.any { it.startsWith("There was a problem retrieving this article.") } }
        assertEquals("Getting started with your account", article.title())

        // Opened directly, a1003 has no card to show the error over, so the screen finishes with
        // result code 2002 instead.
        val failed = build("a1003")
        waitUntil { failed.isFinishing }
        assertEquals(2002, shadowOf(failed).resultCode)
    }

    /**
     * setup runs the activity through create, start and resume until it is visible.
     */
    private fun build(id: String): BeaconArticleActivity =
        Robolectric.buildActivity(BeaconArticleActivity::class.java, BeaconArticleActivity.createIntent(app, id)).setup().get()

    /**
     * Returns once the first card shows a title, i.e. once the article has loaded.
     */
    private fun open(id: String): BeaconArticleActivity = build(id).also { article -> waitUntil { article.title() != null } }

    private fun BeaconArticleActivity.card(): View = findViewById<ArticleCardStackView>(R.id.articleCardStackView).getChildAt(0)

    /**
     * Null when the stack has no child yet or its child has no title text, which waitUntil treats
     * as not loaded.
     */
    private fun BeaconArticleActivity.title(): String? =
        findViewById<ArticleCardStackView>(R.id.articleCardStackView).getChildAt(0)?.findViewById<TextView>(R.id.articleTitle)?.text?.toString()

    private fun BeaconArticleActivity.webView(): WebView = card().findViewById(R.id.articleView)

    private fun BeaconArticleActivity.clickLink(url: String) {
        val webView = webView()
        // Calls the client set on the web view directly, the same path a link tapped in the page
        // takes.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    companion object {
        /**
         * One server for all tests of the class, started before the first test runs.
         */
        @ClassRule
        @JvmField
        val stub = StubServerRule()
        /**
         * Reads the rule's server on each access.
         */
        private val server get() = stub.server
    }
}
