/*
 * Tests HomeActivity, the first screen of the widget, with an answers page of suggested and
 * searched articles and an ask page for messaging, chat and previous messages. openHome opens
 * DEFAULT through BeaconActivity, checks that CustomNavigateActivity starts first, and waits until
 * loading ends. titles and click walk the answers list by scrolling each position into view,
 * because a RecyclerView creates rows only for what is on screen. Tests set Beacon overrides
 * before opening and fail server paths to reach error states. They also hand child screens'
 * results back by hand, to check that closing a child closes home with result code 2001.
 */
package com.melvinia.beacon.internal.ui.domain.home

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.domain.navigate.CustomNavigateActivity
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconScreens
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.model.SuggestedArticle.SuggestedArticleWithId as WithId
import com.melvinia.beacon.model.SuggestedArticle.SuggestedArticleWithUrl as WithUrl
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.isLoading
import testsupport.postConversation
import testsupport.startNextScreen
import testsupport.texts
import testsupport.visibleTexts
import testsupport.waitUntil
import testsupport.StubServerRule

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Default suggestions in the order the server returns them, compared against titles().
     */
    private val suggestions = listOf("Getting started with your account", "Reset your password", "Billing and invoices", "Service status")

    @Before
    fun setUp() {
        // Failures set by an earlier test on the shared server are cleared.
        server.clearFailures()
        Beacon.Builder().withBeaconId(server.beaconId).build()
    }

    @Test
    fun openShowsSuggestionsAndTheAskChooserForAnIdentifiedCustomer() {
        Beacon.identify("open@example.com")
        val home = openHome()

        assertEquals(suggestions, home.titles())
        assertTrue(home.texts.toString(), home.texts.containsAll(listOf("Answers", "Ask")))
        // Opening home with an identified customer stores that customer's profile on the server.
        assertTrue(server.customers().any { it.email == "open@example.com" && it.profile != null })
        assertTrue(home.view(R.id.homeAskChatChooseChatContainer).isShown)
        // Only the initials that are visible are read, in layout order.
        assertEquals(listOf("CS", "JF", "RH"), visibleTexts(home.view(R.id.homeAskAgents)))
        // This customer has no earlier conversations, so the previous-messages button stays
        // hidden.
        assertFalse(home.view(R.id.homeAskPreviousMessagesButton).isShown)
    }

    @Test
    fun overridesChooseTheSuggestionsAndThePages() {
        // the blank id is dropped before the limit of five
        Beacon.setOverrideSuggestedArticlesOrLinks(listOf(WithId(""), WithId("a1007"), WithId("a1006"),
            WithUrl("Status page", "https://status.example.com/"), WithId("a1005"), WithId("a1004"), WithId("a1003")))
        // ASK_FIRST makes home open on the ask page.
        Beacon.setConfigOverrides(BeaconConfigOverrides(focusMode = FocusMode.ASK_FIRST))
        var home = openHome()
        // Of the seven overrides, the blank id is dropped, leaving six; the limit of five then
        // keeps a1007, a1006, the link, a1005 and a1004, and drops a1003.
        val titles = listOf("Export your account data", "Request a refund", "Status page", "When your account is locked",
            "Billing and invoices")
        assertEquals(titles, home.titles())
        // Page 1 of the pager is the ask page.
        assertEquals(1, home.findViewById<ViewPager>(R.id.homeViewPager).currentItem)

        Beacon.resetSuggestedArticlesOverrides()
        // With the overrides reset, the default suggestions return.
        assertTrue("Reset your password" in openHome().titles())

        // With docs and chat off, only the ask page is left, so it is shown under a title instead
        // of tabs, with no chat option.
        Beacon.setOverrideDocsEnabled(false)
        Beacon.setOverrideChatEnabled(false)
        home = openHome()
        assertEquals("Ask", home.findViewById<TextView>(R.id.homeNoTabsTitle).text.toString())
        assertFalse(home.view(R.id.homeTabs).isShown)
        assertFalse(home.view(R.id.homeAskChatChooseChatContainer).isShown)

        // Turning messaging off too leaves nothing to show, so home shows the configuration error.
        Beacon.setOverrideMessagingEnabled(false)
        home = openHome()
        assertTrue(home.texts.toString(), app.getString(R.string.hs_beacon_error_config) in home.texts)
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        // Only the suggestions request fails, so home shows the server error.
        server.failPath(".*/docs/suggestions", 500)
        val home = openHome()
        assertTrue(home.texts.toString(), app.getString(R.string.hs_beacon_error_server) in home.texts)

        server.clearFailures()
        // Retry reloads through the error view's action button, and the default suggestions must
        // then appear.
        home.retry(R.id.homeErrorView)
        waitUntil { !isLoading(home.window.decorView) && home.titles() == suggestions }
    }

    @Test
    fun searchPagesOnScrollAndTheFooterTurnsToAsk() {
        val home = openHome()
        // Records every insert on the answers adapter, to check the order in which the rows
        // arrive.
        val inserted = mutableListOf<Pair<Int, Int>>()
        val list = home.findViewById<RecyclerView>(R.id.answersArticleRecycler)
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                inserted += positionStart to itemCount
            }
        })

        home.search("account")
        // Seven rows: the four of page one, the two of page two and the footer.
        waitUntil { list.adapter!!.itemCount == 7 }
        // the loading row, then page 2 in front of the footer row that replaced it
        assertEquals(listOf(4 to 1, 4 to 2), inserted)
        assertEquals(listOf("Getting started with your account", "Reset your password", "Change your email address",
            "Billing and invoices", "When your account is locked", "Export your account data"), home.titles())
        // with three pages, the third loads after the second, and the footer comes only after it
        home.search("the")
        // At least eight rows means the first two pages of four are in.
        waitUntil { list.adapter!!.itemCount >= 8 }
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // Ten rows are the nine titles of three pages plus the footer, which comes only after the
        // last page.
        waitUntil { list.adapter!!.itemCount == 10 }
        assertEquals(9, home.titles().size)
        // The footer's button switches to the ask page.
        home.view(R.id.cantFindAnswerButton).performClick()
        waitUntil { home.findViewById<ViewPager>(R.id.homeViewPager).currentItem == 1 }
    }

    @Test
    fun searchShowsEmptyAndErrorMessagesAndClearingShowsSuggestions() {
        val home = openHome()
        home.search("zzz")
        // An empty search shows its own message instead of article rows.
        waitUntil { "Hmm…" in home.texts }
        assertTrue(home.texts.toString(), home.texts.any { it.startsWith("We couldn't find any articles that match your search.") })
        // On the empty message, the action button switches to the ask page.
        home.retry(R.id.answersMessageView)
        assertEquals(1, home.findViewById<ViewPager>(R.id.homeViewPager).currentItem)

        // A failing search reaches the error message, and its retry must rerun the same query.
        server.failPath(".*/docs/search", 500)
        home.search("locked")
        waitUntil { home.texts.any { it.startsWith("There was a problem retrieving articles.") } }
        server.clearFailures()
        home.retry(R.id.answersMessageView)
        waitUntil { home.titles() == listOf("Reset your password", "When your account is locked") }

        // Clearing the search text brings back the suggestions without a new search action.
        home.findViewById<EditText>(R.id.answersSearchView).text.clear()
        waitUntil { home.titles() == suggestions }
    }

    @Test
    fun aDocOpensTheArticleScreenAndALinkACustomTab() {
        val home = openHome()
        // A link suggestion is not an article, so it starts an ACTION_VIEW intent for its URL.
        home.click("Service status")
        val tab = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://status.example.com/", tab.dataString)

        home.click("Reset your password")
        // An article suggestion is started for a result with request code 1004; the test builds
        // the article screen from that intent.
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(1004, started.requestCode)
        val article = Robolectric.buildActivity(BeaconArticleActivity::class.java, started.intent).setup().get()
        waitUntil { "Reset your password" in article.texts }
    }

    @Test
    fun theAskOptionsOpenTheMessageFormAndThePreviousMessages() {
        Beacon.identify("asker@example.com")
        postConversation(url, server.beaconId, "asker@example.com", "Earlier question")
        val home = openHome()

        // The email option starts the message form, and the previous-messages button starts the
        // conversations list; the button shows because this customer has an earlier conversation.
        home.view(R.id.homeAskChooseEmail).performClick()
        assertEquals(BeaconSendMessageActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.view(R.id.homeAskPreviousMessagesButton).performClick()
        assertEquals(BeaconConversationsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun theChatOptionOpensTheChatWhichCarriesTheSearchesAndReopensFromHome() {
        Beacon.identify("chat@example.com")
        val home = openHome()
        // The search made before the chat starts must travel with it.
        home.search("refund")
        waitUntil { home.titles() == listOf("Request a refund") }

        home.view(R.id.homeAskChatChooseChat).performClick()
        val chat = startNextScreen() as ChatActivity
        assertEquals("We’ll be with you soon", chat.findViewById<Toolbar>(R.id.toolbar).subtitle)
        chat.findViewById<EditText>(R.id.chatInput).setText("Where is my refund?")
        chat.findViewById<View>(R.id.chatSendButton).performClick()
        // Waits until the chat has been created on the server.
        waitUntil { server.chats().isNotEmpty() }
        // The chat's start request carries timeline events, and one of them must hold the search
        // query as its data.
        val timeline = server.chats().single().start["timelineEvents"] as List<*>
        assertTrue(timeline.toString(), timeline.any { (it as Map<*, *>)["data"] == mapOf("query" to "refund") })

        // Opening the widget again after a chat has started goes to home, then straight on to the
        // chat, and home finishes.
        BeaconActivity.open(app, BeaconScreens.DEFAULT, emptyList())
        startNextScreen()
        val reopened = startNextScreen()
        assertTrue(reopened is HomeActivity)
        assertTrue(startNextScreen() is ChatActivity)
        assertTrue(reopened.isFinishing)
    }

    @Test
    fun theExitButtonAndTheMenuCloseTheWidget() {
        var home = openHome()
        // The exit button closes home with result code 2001.
        home.view(R.id.homeAppBarExitButton).performClick()
        assertTrue(home.isFinishing)
        assertEquals(2001, shadowOf(home).resultCode)

        home = openHome()
        // The close menu item does the same.
        shadowOf(home).clickMenuItem(R.id.menu_close)
        assertTrue(home.isFinishing)
        assertEquals(2001, shadowOf(home).resultCode)

        home = openHome()
        home.click("Reset your password")
        val started = shadowOf(home).nextStartedActivityForResult
        val article = Robolectric.buildActivity(BeaconArticleActivity::class.java, started.intent).setup().get()
        // Closing from the article returns 2001 to home, which then finishes with 2001 itself.
        shadowOf(article).clickMenuItem(R.id.menu_close)
        assertEquals(2001, shadowOf(article).resultCode)
        shadowOf(home).receiveResult(started.intent, shadowOf(article).resultCode, null)
        assertTrue(home.isFinishing)
        assertEquals(2001, shadowOf(home).resultCode)
    }

    @Test
    fun closeOnTheFormThePreviousMessagesOrAConversationOpenedFromHomeClosesTheWidget() {
        Beacon.identify("closer@example.com")
        postConversation(url, server.beaconId, "closer@example.com", "Earlier question")
        // Opens a child, takes the intent started for a result, closes the child and hands its
        // result code back to this screen.
        fun Activity.closeChild(open: () -> Unit, close: (Activity) -> Unit) {
            open()
            // only a screen started for result (request code 0 or more) hands its result back
            val started = shadowOf(this).nextStartedActivityForResult
            assertTrue(started.requestCode >= 0)
            val child = startNextScreen()
            // Runs the child's posted main-thread work before it is closed.
            shadowOf(Looper.getMainLooper()).idle()
            close(child)
            shadowOf(this).receiveResult(started.intent, shadowOf(child).resultCode, null)
        }
        // Runs the close item straight from the child's toolbar menu.
        val menuClose = { screen: Activity -> screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_close, 0); Unit }
        // For both the message form and the list, closing the child closes home.
        for (option in listOf(R.id.homeAskChooseEmail, R.id.homeAskPreviousMessagesButton)) {
            val home = openHome()
            home.closeChild({ home.view(option).performClick() }, menuClose)
            assertTrue(home.isFinishing)
        }
        val home = openHome()
        // Two levels deep: closing a conversation opened from the list closes the list, whose
        // result then closes home.
        home.closeChild({ home.view(R.id.homeAskPreviousMessagesButton).performClick() }) { list ->
            waitUntil { "Earlier question" in list.texts }
            val rows = list.findViewById<View>(R.id.conversationsDataView).findViewById<RecyclerView>(R.id.beacon_data_recycler_view)
            list.closeChild({ rows.getChildAt(0).performClick() }) { it.findViewById<View>(R.id.conversationCloseImage).performClick() }
        }
        assertTrue(home.isFinishing)
    }

    @Test
    fun aBrandColourFillsTheBarAndALightOneGetsDarkTextADarkOneWhite() {
        // The first brand colour is expected to get the dark toolbar text colour and the second
        // the light one.
        listOf("#00CED1" to R.color.hs_beacon_toolbar_text_dark, "#2F6FDB" to R.color.hs_beacon_toolbar_text_light).forEach { (brand, text) ->
            Beacon.setConfigOverrides(BeaconConfigOverrides(color = brand))
            val home = openHome()
            // The app bar's background is exactly the brand colour.
            assertEquals(Color.parseColor(brand), (home.view(R.id.homeAppBarContainer).background as ColorDrawable).color)
            val tabs = home.findViewById<TabLayout>(R.id.homeTabs)
            // The selected tab's text colour is checked, with the brand as the failure message.
            assertEquals(brand, app.getColor(text), tabs.tabTextColors!!.getColorForState(intArrayOf(android.R.attr.state_selected), 0))
        }
    }

    private fun openHome(): HomeActivity {
        BeaconActivity.open(app, BeaconScreens.DEFAULT, emptyList())
        assertTrue(startNextScreen() is CustomNavigateActivity)
        val home = startNextScreen() as HomeActivity
        // Waits until no loading indicator shows, so the answers list and the ask page are filled.
        waitUntil { !isLoading(home.window.decorView) }
        return home
    }

    private fun HomeActivity.view(id: Int): View = findViewById(id)

    /**
     * Clicks the action button inside the given error or message view.
     */
    private fun HomeActivity.retry(errorView: Int) = view(errorView).findViewById<View>(R.id.beaconErrorActionButton).performClick()

    /**
     * The search action runs the query the way the keyboard's search key does.
     */
    private fun HomeActivity.search(query: String) = findViewById<EditText>(R.id.answersSearchView).run {
        setText(query)
        onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** The titles of the article rows, each scrolled into view, in list order. */
    private fun HomeActivity.titles(): List<String> {
        val list = findViewById<RecyclerView>(R.id.answersArticleRecycler)
        // Keeps first-seen order and drops titles already seen at an earlier scroll position.
        val titles = LinkedHashSet<String>()
        for (position in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(position)
            // Idling lets the RecyclerView lay out the rows for the new scroll position.
            shadowOf(Looper.getMainLooper()).idle()
            (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.articleTitle) }
                .filter { it.isShown }.forEach { titles += it.text.toString() }
        }
        // Only shown article-title views are collected, so rows without a title, such as a loading
        // row or the footer, are skipped.
        return titles.toList()
    }

    private fun HomeActivity.click(title: String) {
        val list = findViewById<RecyclerView>(R.id.answersArticleRecycler)
        // Scrolls to the title's index in titles(), then clicks the attached row whose visible
        // text includes it.
        val position = titles().indexOf(title)
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        (0 until list.childCount).map { list.getChildAt(it) }.first { title in visibleTexts(it) }.performClick()
    }

    companion object {
        /**
         * One server for all tests of the class.
         */
        @ClassRule
        @JvmField
        val stub = StubServerRule()
        private val server get() = stub.server
        /**
         * Base URL of the server, which postConversation posts to.
         */
        private val url get() = stub.url
    }
}
