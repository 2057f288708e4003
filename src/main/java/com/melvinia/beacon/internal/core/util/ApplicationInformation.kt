/*
 * Gives access to an application version name as a string.
 */
package com.melvinia.beacon.internal.core.util

internal interface ApplicationInformation {
    fun versionName(): String
}
