package com.melvinia.beacon.internal.ui.domain.navigate

import app.chat.contract.Action
import app.chat.contract.BaseStore
import app.chat.contract.ViewState
import app.data.store.BeaconRepository
import app.ui.state.ArticleState
import app.ui.state.ScreenRequest
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.model.BeaconScreens
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Decides which screen the widget opens on. It loads the beacon config and posts the
 * ArticleState that CustomNavigateActivity turns into a screen: Unavailable for home, Cancelled
 * for previous messages, Pending for the contact form, Unknown for chat, Article for one article,
 * and Ready (misconfigured) when the config does not offer the selected screen. A failed load
 * posts an ErrorState.
 */
internal class CustomNavigateViewModel(
    private val datastore: BeaconDatastore,
    private val repository: BeaconRepository,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is ScreenRequest.GetBeacon -> loadScreen(action.signature, action.screenSelector)
        }
    }

    private fun loadScreen(signature: String, screenSelector: BeaconScreenSelector) {
        GlobalScope.launch(ioContext) {
            try {
                // An empty signature keeps the one already stored.
                if (signature.isNotEmpty()) datastore.signature = signature
                val config = repository.fetchConfig()
                postState(screenState(config, screenSelector))
            } catch (e: Exception) {
                postState(ViewState.ErrorState(e))
            }
        }
    }

    private fun screenState(config: BeaconConfig, screenSelector: BeaconScreenSelector): ArticleState {
        val chatOffered = config.messagingEnabled && config.messaging.chatEnabled
        val articleId = screenSelector.args.firstOrNull().orEmpty()
        return when (screenSelector.screen) {
            BeaconScreens.DEFAULT -> ArticleState.Unavailable
            BeaconScreens.ARTICLE_SCREEN ->
                if (config.docsEnabled && articleId.isNotEmpty()) ArticleState.Article(articleId) else ArticleState.Ready
            BeaconScreens.CONTACT_FORM_SCREEN ->
                if (config.messagingEnabled) ArticleState.Pending else ArticleState.Ready
            BeaconScreens.PREVIOUS_MESSAGES ->
                if (config.messagingEnabled) ArticleState.Cancelled else ArticleState.Ready
            BeaconScreens.CHAT ->
                if (chatOffered) ArticleState.Unknown else ArticleState.Ready
        }
    }
}
