/*
 * Defines the closed set of chat view events; only AgentAssigned and OpenLocalFile carry data, and
 * every other case is a payload-free singleton.
 */
package app.chat.state

import android.net.Uri
import app.chat.contract.ViewEvent
import com.melvinia.beacon.internal.chat.model.AuthorUi

internal sealed class ChatEffects : ViewEvent {
    data class AgentAssigned(val agent: AuthorUi) : ChatEffects()

    object Back : ChatEffects()

    object Error : ChatEffects()

    object Done : ChatEffects()

    object Loading : ChatEffects()

    object Refreshed : ChatEffects()

    object Cleared : ChatEffects()

    object Ready : ChatEffects()

    /**
     * Carries a Uri for a local file to open.
     */
    data class OpenLocalFile(val uri: Uri) : ChatEffects()
}
