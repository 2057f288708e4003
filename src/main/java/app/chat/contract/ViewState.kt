package app.chat.contract

import com.melvinia.beacon.SDKInitException
import timber.log.Timber

/**
 * The state of the ViewModel. The View Model must contain exactly one ViewState at all times.
 *
 * Represents an immutable model which can for have multiple Phases e.g. Idle, Ready, Loading, Error states etc.
 */
interface ViewState {
  object IdleState : ViewState
  object LoadingState : ViewState
  object ReadyState : ViewState
  object EmptyState : ViewState

  /**
   * When adding an error, define it as a subclass of ErrorState.
   */
  open class ErrorState(val exception: Throwable) : ViewState {
    /**
     * Every ErrorState, FatalErrorState included, logs its exception as soon as it is constructed,
     * even if it is never posted.
     */
    init {
      Timber.e(exception)
    }

    /**
     * True for SDKInitException and any subclass of it.
     */
    fun isSdkInitException() = exception is SDKInitException
  }

  /**
   * A special error state that should be treated as a fatal error.
   */
  class FatalErrorState(error: Throwable) : ErrorState(error)
}
