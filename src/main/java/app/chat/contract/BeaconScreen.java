package app.chat.contract;

/**
 * A screen that renders the states and handles the events of its view model.
 */
public interface BeaconScreen {
    ArticleViewModel getViewModel();

    void renderState(ViewState state);

    void handleEvent(ViewEvent event);
}
