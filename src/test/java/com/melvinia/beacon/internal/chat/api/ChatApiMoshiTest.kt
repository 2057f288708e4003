/*
 * Checks ChatApiMoshi.parseError: a body with a numeric status and a message gives that ErrorApi,
 * while a JSON array or an object whose status is not a number falls back to the HTTP code and the
 * message "Response.error()".
 */
package com.melvinia.beacon.internal.chat.api

import com.melvinia.beacon.internal.chat.model.ErrorApi
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response

class ChatApiMoshiTest {

    /**
     * Builds a Retrofit error response whose body is the given JSON.
     */
    private fun error(code: Int, body: String) =
        Response.error<Any>(code, ResponseBody.create(MediaType.get("application/json"), body))

    @Test
    fun theServersErrorIsReadAndABodyOfAnotherShapeFallsBackToTheStatus() {
        assertEquals(ErrorApi(404, "no chat"), ChatApiMoshi.parseError(error(404, """{"status":404,"message":"no chat"}""")))
        assertEquals(ErrorApi(502, "Response.error()"), ChatApiMoshi.parseError(error(502, "[]")))
        assertEquals(ErrorApi(500, "Response.error()"), ChatApiMoshi.parseError(error(500, """{"status":"down"}""")))
    }
}
