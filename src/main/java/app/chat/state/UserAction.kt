/*
 * Lists every user input the chat screen can raise as an Action; cases that need context carry it
 * as a field, and the rest are singletons.
 */
package app.chat.state

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import app.chat.contract.Action
import com.melvinia.beacon.internal.chat.model.ChatMediaUi

internal sealed class UserAction : Action {
    /**
     * Holds a LifecycleOwner reference for as long as the action object lives.
     */
    data class LifecycleStart(val lifecycleOwner: LifecycleOwner) : UserAction()

    object Idle : UserAction()

    object Back : UserAction()

    data class SendMessage(val message: String) : UserAction()

    /**
     * The String id identifies which failed attachment to resend.
     */
    data class ResendFailedAttachment(val id: String) : UserAction()

    data class OpenAttachment(val attachment: ChatMediaUi) : UserAction()

    object Dismiss : UserAction()

    /**
     * Takes a raw Uri, while OpenAttachment takes an attachment already modelled as ChatMediaUi.
     */
    data class SendSelectedAttachment(val fileUri: Uri) : UserAction()

    data class ResendFailedMessage(val id: String) : UserAction()

    object Cancel : UserAction()

    object Refresh : UserAction()

    object Retry : UserAction()

    object Close : UserAction()

    data class SaveEmail(val email: String) : UserAction()
}
