package app.chat.contract;

import androidx.lifecycle.LiveData;

/**
 * Reduces {@link Action}s into {@link ViewState}s and one-off {@link ViewEvent}s.
 */
public interface Store {
    LiveData<ViewState> getState();

    LiveData<ViewEvent> getEvents();

    void reduce(Action action, ViewState previousState);
}
