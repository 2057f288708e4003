/*
 * Compares the server's event count with the locally stored count and triggers a full event
 * refresh only when the server reports more events.
 */
package app.chat.events

import app.chat.repository.ChatEventRepository
import com.melvinia.beacon.internal.chat.api.ChatDataSource
import com.melvinia.beacon.internal.chat.domain.chat.usecase.RefreshChatEvents
import timber.log.Timber

internal class EventRefreshChecker(
    private val chatApiClient: ChatDataSource,
    private val eventsRepository: ChatEventRepository,
    private val refreshEventsUseCase: RefreshChatEvents
) {
    suspend fun refreshIfNeeded() {
        // A null count becomes 0, which never triggers a refresh.
        val eventsCount = chatApiClient.getEventCount() ?: 0L
        val eventsCountDb = eventsRepository.countEvents()

        // For example, 5 on the server and 3 stored refreshes.
        if (eventsCount > 0 && eventsCount > eventsCountDb) {
            Timber.d("Event refreshing as CountAPI: $eventsCount is more than CountDB: $eventsCountDb")
            refreshEventsUseCase.refreshEvents()
        } else {
            Timber.d("Event refresh not needed. CountAPI: $eventsCount CountDB: $eventsCountDb")
        }
    }
}
