/*
 * Sealed set of search actions, in which the argument-free ClearSearch is a single object.
 */
package app.ui.state

import app.chat.contract.Action

internal sealed class SearchAction : Action {
    /**
     * The default signature lets GetBeacon() be built with no argument.
     */
    data class GetBeacon(val signature: String = "") : SearchAction()
    data class DoSearch(val query: String, val page: Int) : SearchAction()
    data class OpenArticleLink(val url: String) : SearchAction()
    data class OpenToSearch(val signature: String, val searchTerm: String) : SearchAction()
    object ClearSearch : SearchAction()
}
