/*
 * Turns a failed Retrofit response into an ErrorApi, parsing the error body with one shared Moshi
 * instance.
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.ErrorApi
import com.melvinia.beacon.internal.chat.model.invalidErrorApi
import com.melvinia.beacon.internal.chat.model.unknownErrorApi
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.io.IOException
import retrofit2.Response

class ChatApiMoshi {

    companion object {
        private val moshi: Moshi = Moshi.Builder().build()

        /**
         * A null response gives unknownErrorApi, and a parsed body is returned only when it is
         * valid. A null parse, an invalid result, an unreadable body or malformed JSON all yield
         * an ErrorApi built from the HTTP code and message.
         */
        fun parseError(errorResponse: Response<*>?): ErrorApi {
            if (errorResponse != null) {
                val body = errorResponse.errorBody()
                val adapter = moshi.adapter(ErrorApi::class.java)

                try {
                    // A missing body is parsed as an empty object. string() consumes the body, so
                    // it can be read only once.
                    val json = body?.string() ?: "{}"

                    val errorApi = adapter.fromJson(json) ?: invalidErrorApi()
                    if (errorApi.isValid()) {
                        return errorApi
                    }
                } catch (e: IOException) {
                    // Falls back to the response's status code and message
                } catch (e: JsonDataException) {
                    // A body of the wrong shape falls back the same way
                }
                return ErrorApi(errorResponse.code(), errorResponse.message())
            }
            return unknownErrorApi()
        }
    }
}
