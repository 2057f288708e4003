/*
 * Keeps the current chat's id, token, state and finished reason in a private SharedPreferences
 * file, behind the ChatDatastore interface. Each setter uses apply, which queues the write to
 * disk, while clear uses commit. Both enums are stored by constant name and read back with
 * valueOf, falling back to IDLE and NOT_FINISHED when the key is missing.
 */
package app.chat.repository

import android.annotation.SuppressLint
import android.content.Context
import com.melvinia.beacon.internal.chat.common.ChatState
import com.melvinia.beacon.internal.chat.extensions.getStringOrEmpty

class ChatPreferences(
    context: Context
) : ChatDatastore {
    companion object {
        private const val chatIdKey = "com.melvinia.beacon.CHAT_ID"
        private const val chatTokenKey = "com.melvinia.beacon.CHAT_TOKEN"
        private const val chatStateKey = "com.melvinia.beacon.CHAT_STATE"
        private const val finishedReasonKey = "com.melvinia.beacon.FINISHED_REASON"
    }

    private val prefs = context.getSharedPreferences(
        "com.melvinia.beacon.chat_prefs",
        Context.MODE_PRIVATE
    )

    override fun setChatId(value: String) {
        prefs.edit().putString(chatIdKey, value).apply()
    }

    override fun getChatId(): String = prefs.getStringOrEmpty(chatIdKey)

    override fun getChatToken(): String = prefs.getStringOrEmpty(chatTokenKey)

    override fun setChatToken(value: String) {
        prefs.edit().putString(chatTokenKey, value).apply()
    }

    override fun getChatState(): ChatState.Status {
        // valueOf throws IllegalArgumentException when the stored text names no constant; with
        // nothing stored, the IDLE default parses back to IDLE.
        return ChatState.Status.valueOf(
            prefs.getStringOrEmpty(chatStateKey, ChatState.Status.IDLE.name)
        )
    }

    override fun setChatState(value: ChatState.Status) {
        prefs.edit().putString(chatStateKey, value.name).apply()
    }

    override fun isCurrentChat(aChatId: String) = getChatId() == aChatId

    override fun setFinishedReason(value: ChatState.ChatStateReason) {
        prefs.edit().putString(
            finishedReasonKey,
            value.name
        ).apply()
    }

    override fun getFinishedReason(): ChatState.ChatStateReason {
        // Same lookup as getChatState: a missing key yields NOT_FINISHED, an unknown name throws.
        return ChatState.ChatStateReason.valueOf(
            prefs.getStringOrEmpty(finishedReasonKey, ChatState.ChatStateReason.NOT_FINISHED.name)
        )
    }

    @SuppressLint("ApplySharedPref")
    override fun clear() {
        prefs.edit().clear().commit()
    }
}
