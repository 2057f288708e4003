/*
 * Wraps an ErrorApi in a Throwable so callers can check its status for 404 or 401 and print it
 * between hash markers.
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.ErrorApi

class ChatApiException(
    private val error: ErrorApi
) : Throwable() {
    fun isNotFound(): Boolean {
        return error.status == 404
    }

    fun isUnauthorized(): Boolean {
        return error.status == 401
    }

    override fun toString(): String {
        return "##### $error #####"
    }
}
