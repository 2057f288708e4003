package com.melvinia.beacon.internal.chat.domain.chat.usecase

import app.realtime.pusher.PusherService
import app.chat.repository.ChatEventRepository
import app.chat.repository.ChatRepository
import app.chat.state.ChatState as ChatStateUi
import app.data.store.BeaconRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.chat.common.ChatErrorHandler
import com.melvinia.beacon.internal.chat.common.ChatState
import com.melvinia.beacon.internal.chat.model.Mapper

internal class ChatLoader(
  private val datastore: BeaconDatastore,
  private val chatState: ChatState,
  private val chatRepository: ChatRepository,
  private val eventRepository: ChatEventRepository,
  private val pusherService: PusherService,
  private val mapper: Mapper,
  private val refreshEventsUseCase: RefreshChatEvents,
  private val chatErrorHandler: ChatErrorHandler,
  private val beaconRepository : BeaconRepository
) {

  private fun isChatActive(): Boolean {
    return chatState.isActive()
  }

  private fun handleStaleUserActivity(): ChatStateUi.Finished {
    chatState.endChat()
    return ChatStateUi.Finished(ChatState.ChatStateReason.STALE_USER_ACTIVITY)
  }

  /**
   * Clears the stored chat events, resets the chat state and returns the initial state. */
  suspend fun fetchChatEvents(): ChatStateUi.Initial {
    eventRepository.clearEvents()
    chatState.reset()

    return ChatStateUi.Initial(beaconRepository.fetchAgents())
  }

  /**
   * Connects the realtime service and refreshes the chat events, then returns
   * the started state when a chat exists, otherwise the initial state.
   */
  suspend fun fetchChatDetails(): ChatStateUi {

    // The agent is read before connecting and refreshing, so Started maps this earlier snapshot.
    val agent = chatRepository.getAgent()

    pusherService.connect()
    refreshEventsUseCase.refreshEvents()

    // Started needs both a started state and the stored chat's agent; either missing falls back to Initial.
    return if (chatState.hasStarted() && agent != null) {
      ChatStateUi.Started(
          datastore.contactFormOptions.allowAttachments,
          mapper.mapToUi(agent))
    } else {
      ChatStateUi.Initial(beaconRepository.fetchAgents())
    }
  }

  /**
   * An inactive chat is cleared and starts fresh.
   */
  suspend fun fetchChat(): ChatStateUi {
    return if (isChatActive()) {
      if (hasNoUnsentEvents()) {
        fetchChatDetails()
      } else {
        // Unsent events remain, so the user activity is treated as stale
        handleStaleUserActivity()
      }
    } else {
      fetchChatEvents()
    }
  }

  suspend fun hasUnsentEvents(): Boolean {
    return try {
      // A missing chat record counts as having unsent events, so fetchChat ends the chat as stale
      // instead of loading details.
      chatRepository.loadChatRecord()?.hasUnsentEvents() ?: true
    } catch (e: Throwable) {
      chatErrorHandler.handleError(e)

      // Any failure also reports unsent events, so an unreadable record takes the stale-activity
      // path.
      true
    }
  }

  suspend fun hasNoUnsentEvents(): Boolean {
    return !hasUnsentEvents()
  }

}
