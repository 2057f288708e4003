/*
 * One shared background thread that runs database tasks one at a time, in submission order.
 */
package com.melvinia.beacon.internal.chat.data.local.db

import java.util.concurrent.Executors

private val executor =
    Executors.newSingleThreadExecutor()

fun execute(
    f: () -> Unit
) {
    executor.execute(f)
}
