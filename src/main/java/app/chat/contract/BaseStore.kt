package app.chat.contract

import androidx.lifecycle.MutableLiveData

/**
 * Reduce Actions (with the current [ViewState]) into new [ViewState]s and transient [ViewEvent]s
 */
abstract class BaseStore : Store {
  private val state = MutableLiveData<ViewState>()
  private val events = SingleLiveEvent<ViewEvent>()
  override fun getEvents(): SingleLiveEvent<ViewEvent> = events

  open fun postEvent(viewEvent: ViewEvent) = events.postValue(viewEvent)

  open fun postState(viewState: ViewState) = state.postValue(viewState)

  /**
   * postValue may be called from any thread; if several values are posted before the main thread
   * runs, only the last is delivered.
   */
  override fun getState(): MutableLiveData<ViewState> = state

  val stateLiveData: MutableLiveData<ViewState>
    get() = state
}
