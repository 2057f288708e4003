package app.chat.contract;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

/**
 * The view model every screen observes: states and events out, actions in.
 */
public abstract class ArticleViewModel extends ViewModel {
    public abstract LiveData<ViewState> getState();

    public abstract LiveData<ViewEvent> getEvents();

    public abstract void dispatch(Action action);
}
