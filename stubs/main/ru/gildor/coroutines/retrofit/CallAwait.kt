/*
 * Stand-in for the library ru.gildor.coroutines:kotlin-coroutines-retrofit, which cannot be
 * resolved for this build. It gives only what the code calls: Result (Ok / Error / Exception),
 * Call<T>.awaitResult() and Result<T>.getOrThrow().
 */
package ru.gildor.coroutines.retrofit

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * The outcome of a Call: a body from a 2xx response, an HTTP error status, or a failure to get
 * a response at all.
 */
sealed class Result<out T : Any> {

    class Ok<out T : Any>(val value: T, val response: okhttp3.Response) : Result<T>()

    class Error(val exception: HttpException) : Result<Nothing>()

    class Exception(val exception: Throwable) : Result<Nothing>()
}

/**
 * Enqueues the call and suspends until it completes; cancelling the coroutine cancels the call.
 * A 2xx response without a body is an Exception.
 */
suspend fun <T : Any> Call<T>.awaitResult(): Result<T> = suspendCancellableCoroutine { continuation ->
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            continuation.resume(
                when {
                    !response.isSuccessful -> Result.Error(HttpException(response))
                    body == null -> Result.Exception(NullPointerException("Response body is null"))
                    else -> Result.Ok(body, response.raw())
                }
            )
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            continuation.resume(Result.Exception(t))
        }
    })
    continuation.invokeOnCancellation { cancel() }
}

/**
 * The body of an Ok result; otherwise throws the result's exception.
 */
fun <T : Any> Result<T>.getOrThrow(): T = when (this) {
    is Result.Ok -> value
    is Result.Error -> throw exception
    is Result.Exception -> throw exception
}
