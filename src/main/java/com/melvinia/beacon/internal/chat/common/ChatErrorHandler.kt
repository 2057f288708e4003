package com.melvinia.beacon.internal.chat.common

import com.melvinia.beacon.internal.chat.api.ChatApiException
import com.melvinia.beacon.internal.chat.api.ChatApiMoshi
import retrofit2.HttpException
import timber.log.Timber

/**
 * Logs chat failures that the user already sees another way (a failed message, a fallback
 * state). An HTTP failure is logged with the error the chat API sent.
 */
internal class ChatErrorHandler {

    fun handleError(error: Throwable) {
        val logged = if (error is HttpException) {
            ChatApiException(ChatApiMoshi.parseError(error.response()))
        } else {
            error
        }
        Timber.e(logged, "Chat error: $logged")
    }
}
