/*
 * Handles an inline reply typed into a chat notification. It reads the text, drops blank replies
 * and makes sure Koin is running. It then sends the message on a background coroutine and, if the
 * notification is still shown, appends the reply under the sender name from
 * notificationFactory.getPerson(). goAsync holds the broadcast open until that work ends, whether
 * it succeeds or fails.
 */
package com.melvinia.beacon.internal.chat.push.reciever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import app.chat.notification2.ChatNotificationDisplayer
import app.di.KoinAccess
import app.di.KoinConfig
import app.notification.AndroidNotifications
import app.notification.NotificationFactory
import com.melvinia.beacon.internal.chat.domain.chat.usecase.SendChatMessageUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.get

/**
 * Sends the text typed into a chat notification as a chat message and adds it to that
 * notification.
 */
// Resolved on first use: receivers may be created before Koin starts.
internal class ChatNotificationReplyReceiver : BroadcastReceiver(), KoinAccess {

    private val sendChatMessageUseCase: SendChatMessageUseCase by lazy { get<SendChatMessageUseCase>() }
    private val notificationFactory: NotificationFactory by lazy { get<NotificationFactory>() }
    private val androidNotifications: AndroidNotifications by lazy { get<AndroidNotifications>() }

    override fun onReceive(context: Context, intent: Intent) {
        // This is null when the intent carries no RemoteInput results; a null or blank reply ends
        // here, before Koin is started.
        val reply = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(ChatNotificationDisplayer.ReplyKey)
            ?.toString()
        if (reply.isNullOrBlank()) return

        // Must run before the lazy fields are first read, which happens inside the coroutine
        // below.
        KoinConfig.starter.start(context.applicationContext)
        // A missing extra gives 0.
        val notificationId = intent.getIntExtra("android.intent.extra.NOTIFICATION_ID", 0)

        // goAsync keeps the receiver alive until the message is sent.
        val pendingResult = goAsync()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // If sending throws, the notification is not updated, but finish still runs.
                sendChatMessageUseCase.sendMessage(reply)
                androidNotifications.findActiveNotification(notificationId)?.let {
                    notificationFactory.appendMessage(
                        it,
                        notificationId,
                        reply,
                        notificationFactory.getPerson().name.toString()
                    )
                }
            } finally {
                // This sits in finally so the broadcast is finished on failure too; otherwise the
                // system would wait on this receiver until its timeout.
                pendingResult.finish()
            }
        }
    }
}
