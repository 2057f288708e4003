/*
 * A routing screen with no content of its own. It shows a loader and sends
 * ScreenRequest.GetBeacon, built from the signature and screen selector in its intent, to its
 * ViewModel. It then renders the answer by either starting the matching Beacon screen and
 * finishing itself, or showing an error view in place. The request is sent only on a fresh create,
 * and the error view's retry sends it again through navigate. start builds the intent, putting in
 * the selector and signature.
 */
package com.melvinia.beacon.internal.ui.domain.navigate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import app.chat.contract.ArticleViewModel
import app.chat.contract.ViewEvent
import app.chat.contract.ViewState
import app.ui.state.ArticleState
import app.ui.state.ScreenRequest
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.common.widget.BeaconErrorView
import com.melvinia.beacon.internal.ui.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.ui.domain.article.BeaconArticleActivity
import com.melvinia.beacon.internal.ui.domain.conversations.BeaconConversationsActivity
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.extensions.getStringExtraOrEmpty
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class CustomNavigateActivity : BeaconBaseActivity() {

    /**
     * Resolved lazily through Koin using the "custom_navigate" qualifier. It is read only through
     * getViewModel.
     */
    private val navigatorLazy: Lazy<ArticleViewModel> =
        viewModel(named("custom_navigate"))

    /**
     * The presence check reads the activity's own intent while the value comes from the argument;
     * navigate passes that same intent. Without the extra, the default selector is used.
     */
    private fun getScreenSelector(intent: Intent): BeaconScreenSelector {
        return when {
            hasScreenSelector() -> intent.getSerializableExtra(BeaconActivity.BEACON_SCREEN_KEY) as BeaconScreenSelector
            else -> BeaconScreenSelector.default()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_custom_navigate)
        initToolbar()
        // A recreated activity does not dispatch the request a second time.
        if (savedInstanceState == null) {
            navigate()
        }
    }

    override fun initViews() = Unit

    /**
     * States map to screens by this code, not by their names: for example, Unavailable opens home
     * and Ready shows the misconfigured error. Any state not listed is ignored.
     */
    override fun renderState(state: ViewState) {
        when (state) {
            is ArticleState.Unavailable -> openHome()
            is ArticleState.Cancelled -> openConversations()
            is ArticleState.Pending -> openSendMessage()
            is ArticleState.Ready -> showMisconfiguredState()
            is ArticleState.Unknown -> openChat()
            is ArticleState.Article -> openArticle(articleId = state.articleId)
            is ViewState.ErrorState -> showLoadError(state)
        }
    }

    override fun getViewModel(): ArticleViewModel = navigatorLazy.value

    override fun handleEvent(event: ViewEvent) = Unit

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Replaces the loader with the misconfigured error, sets the home title and shows the toolbar
     * again after navigate hid it.
     */
    private fun showMisconfiguredState() {
        val loaderView = findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView)
        loaderView.hide()
        findViewById<BeaconErrorView>(R.id.customNavigateErrorView).showMisconfiguredError()
        title = stringResolver.homeTitle
        toolbar?.show()
    }

    private fun showLoadError(errorState: ViewState.ErrorState) {
        val loaderView = findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView)
        loaderView.hide()
        // The toolbar stays hidden here. Retry runs navigate, which shows the loader and
        // dispatches the request again.
        findViewById<BeaconErrorView>(R.id.customNavigateErrorView).showError(errorState, retry = { navigate() })
    }

    private fun openArticle(articleId: String) {
        startActivity(BeaconArticleActivity.createIntent(this, articleId))
        // Each open method finishes right after starting its target, so this routing screen does
        // not remain beneath it.
        finishWithoutAnimation()
    }

    private fun openChat() {
        ChatActivity.start(this)
        finishWithoutAnimation()
    }

    private fun openSendMessage() {
        BeaconSendMessageActivity.start(this)
        finishWithoutAnimation()
    }

    private fun openHome() {
        // Passes on the signature from this activity's intent.
        HomeActivity.start(this, intent.getStringExtraOrEmpty(BeaconActivity.KEY_SIGNATURE), "")
        finishWithoutAnimation()
    }

    private fun openConversations() {
        BeaconConversationsActivity.start(this)
        finishWithoutAnimation()
    }

    private fun hasScreenSelector() = intent.hasExtra(BeaconActivity.BEACON_SCREEN_KEY)

    /**
     * Shows the loader and hides the toolbar until a state comes back that either leaves this
     * screen or shows an error.
     */
    private fun navigate() {
        // Show loader
        val loaderView = findViewById<BeaconLoadingView>(R.id.customNavigateLoadingView)
        loaderView.show()
        toolbar?.hide()

        with(intent) {
            val signature = getStringExtraOrEmpty(BeaconActivity.KEY_SIGNATURE)
            getViewModel().dispatch(ScreenRequest.GetBeacon(signature, getScreenSelector(this)))
        }
    }

    companion object {
        /**
         * Callers outside an activity get a new-task flag, because starting an activity from a
         * plain context requires it.
         */
        fun start(context: Context, signature: String, screen: BeaconScreenSelector) {
            val intent = createIntent(context, screen).apply {
                putExtra(BeaconActivity.KEY_SIGNATURE, signature)
                // Opened from outside an activity (e.g. the application), it starts a new task.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * Used only by start, which adds the signature afterwards.
         */
        private fun createIntent(context: Context, selector: BeaconScreenSelector): Intent {
            return Intent(context, CustomNavigateActivity::class.java)
                .apply {
                    putExtra(BeaconActivity.BEACON_SCREEN_KEY, selector)
                }
        }
    }
}
