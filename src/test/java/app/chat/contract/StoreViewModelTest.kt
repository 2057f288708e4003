/*
 * Checks that StoreViewModel passes to LiveData observers each state and event that its store
 * posts, and that an ErrorState holding an SDKInitException is thrown instead of posted. The test
 * store's reduce turns each dispatched Post straight into postState and, if an event is set,
 * postEvent. Each dispatch is followed by idle(), so the posts have reached the observers before
 * the asserts read the lists.
 */
package app.chat.contract

import android.os.Looper
import com.melvinia.beacon.SDKInitException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreViewModelTest {

    /** Asks the store to post a state and an event, as a screen's store does when its work ends. */
    private class Post(val state: ViewState, val event: ViewEvent? = null) : Action

    private val store = object : BaseStore() {
        override fun reduce(action: Action, previousState: ViewState) {
            postState((action as Post).state)
            action.event?.let { postEvent(it) }
        }
    }

    /**
     * Runs the tasks queued on Robolectric's main looper, so what the dispatch before it queued
     * has been delivered when it returns.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun statesAndEventsReachTheScreenAndAnSdkInitErrorThrows() {
        val viewModel = StoreViewModel(store)
        val states = mutableListOf<ViewState>()
        val events = mutableListOf<ViewEvent>()
        viewModel.state.observeForever { states += it }
        viewModel.events.observeForever { events += it }

        val error = ViewState.ErrorState(IOException("offline"))
        viewModel.dispatch(Post(ViewState.LoadingState))
        idle()
        viewModel.dispatch(Post(error, ViewEvent.NoOpEvent))
        idle()
        // IdleState comes first though no test action posted it: observeForever hands the observer
        // the value the LiveData already holds.
        assertEquals(listOf(ViewState.IdleState, ViewState.LoadingState, error), states)
        assertEquals(listOf<ViewEvent>(ViewEvent.NoOpEvent), events)

        viewModel.dispatch(Post(ViewState.ErrorState(SDKInitException("not initialised"))))
        // The throw comes out of idle(), while the main looper runs the queued work, and it may
        // come wrapped, so the whole cause chain is searched for the SDKInitException.
        val thrown = assertThrows(Throwable::class.java) { idle() }
        assertTrue(thrown.toString(), generateSequence(thrown) { it.cause }.any { it is SDKInitException })
        // The failed post leaves the last good state in place.
        assertEquals(error, viewModel.state.value)
    }
}
