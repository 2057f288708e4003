/*
 * Each action becomes a coroutine on uiContext that runs its use case on ioContext and posts the
 * returned state. Loading the first page and submitting an email post Loading first and leave any
 * throw to the scope's handler. Loading a later page posts no Loading and catches its own failure.
 * No state is kept between calls, so the order and overlap of requests is decided only by when
 * their coroutines finish.
 */
package com.melvinia.beacon.internal.ui.domain.conversations

import app.chat.contract.Action
import app.chat.contract.BaseStore
import app.chat.contract.ViewState
import app.ui.state.ConversationsState
import app.ui.state.EmailPromptAction
import com.melvinia.beacon.internal.ui.domain.conversations.usecase.SetUserEmailUseCase
import com.melvinia.beacon.internal.ui.domain.conversations.usecase.ShowPreviousMessagesUseCase
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Store of the previous-conversations screen. A failed first page reaches the scope's handler,
 * which posts an ErrorState the screen can retry; a failed later page is ConversationsState.Error.
 */
internal class ConversationsStore(
    private val showPreviousMessagesUseCase: ShowPreviousMessagesUseCase,
    private val setUserEmailUseCase: SetUserEmailUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    /**
     * Any exception a coroutine launched here does not catch itself is logged and posted as
     * ErrorState.
     */
    private val scope = GlobalScope + CoroutineExceptionHandler { _, exception ->
        Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
        postState(ViewState.ErrorState(exception))
    }

    /**
     * previousState is not used. Actions other than these three match no branch and do nothing.
     */
    override fun reduce(action: Action, previousState: ViewState) {
        when (action) {
            is ConversationsAction.Load -> loadConversations()
            is ConversationsAction.LoadMore -> loadMoreConversations(action.page)
            is EmailPromptAction.SubmitEmail -> submitEmail(action.email)
        }
    }

    private fun loadConversations() {
        scope.launch(uiContext) {
            postState(ConversationsState.Loading)
            // withContext hands the use case's state back on uiContext, so postState is always
            // called from uiContext.
            postState(withContext(ioContext) { showPreviousMessagesUseCase.loadPreviousMessages() })
        }
    }

    private fun loadMoreConversations(page: Int) {
        scope.launch(uiContext) {
            // Catches every Throwable, cancellation included, so a later page never reaches the
            // scope's handler.
            try {
                postState(withContext(ioContext) { showPreviousMessagesUseCase.loadPreviousMessages(page) })
            } catch (e: Throwable) {
                Timber.e(e)
                postState(ConversationsState.Error)
            }
        }
    }

    /**
     * A valid email is saved and the conversations are then loaded with it.
     */
    private fun submitEmail(email: String) {
        scope.launch(uiContext) {
            // Like the first load, a throw from submitEmail skips the second post and goes to the
            // scope's handler.
            postState(ConversationsState.Loading)
            postState(withContext(ioContext) { setUserEmailUseCase.submitEmail(email) })
        }
    }
}
