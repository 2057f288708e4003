/*
 * Mirrors a Store's state and event streams into MediatorLiveData and forwards dispatched actions
 * to it. An ErrorState wrapping an SDKInitException is rethrown instead of being passed on.
 */
package app.chat.contract

import androidx.lifecycle.MediatorLiveData

class StoreViewModel(private val reducer: Store) : ArticleViewModel() {
  private val stateLive = MediatorLiveData<ViewState>()
  private val eventsLive = MediatorLiveData<ViewEvent>()

  init {
    // Seeding IdleState first means dispatch's non-null assertion has a value before the reducer
    // has posted anything.
    state.value = ViewState.IdleState
    state.addSource(reducer.state)
    { state ->
      if (state is ViewState.ErrorState && state.isSdkInitException()) {
        // The exception escapes from the LiveData observer callback and never reaches the UI as a
        // state.
        throw state.exception
      } else {
        this.state.value = state
      }
    }

    events.addSource(reducer.events) { viewEvent -> events.value = viewEvent }
  }

  override fun getEvents(): MediatorLiveData<ViewEvent> = eventsLive

  override fun dispatch(action: Action) {
    reducer.reduce(action, state.value!!)
  }

  override fun getState(): MediatorLiveData<ViewState> = stateLive
}
