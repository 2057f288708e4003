/*
 * Abstracts the check of whether a URL string counts as valid.
 */
package com.melvinia.beacon.internal.core.util

internal interface ValidatesUrlContract {
    fun isUrlValid(url: String): Boolean
}
