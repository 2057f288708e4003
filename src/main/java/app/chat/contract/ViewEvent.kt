package app.chat.contract

/**
 * A transient event indicating that something has changed.
 */
interface ViewEvent {

  /* Create Constants to represent your internal Events. */
  object NoOpEvent : ViewEvent
}
