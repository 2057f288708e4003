package app.chat.contract;

/**
 * Something the user or the screen asks a {@link Store} to do.
 */
public interface Action {
}
