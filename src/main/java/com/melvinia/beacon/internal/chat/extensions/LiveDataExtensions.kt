package com.melvinia.beacon.internal.chat.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

/**
 * Passes a value on only when it differs (equals) from the last one passed.
 */
internal fun <T> LiveData<T>.getDistinct(): LiveData<T> = Transformations.distinctUntilChanged(this)
