/*
 * Builds a new map holding only the session attributes whose key is non-blank and at most 200
 * characters and whose value is at most 10000 characters; rejected entries are logged by key and
 * dropped, and the input map is left untouched.
 */
package com.melvinia.beacon.internal.core.data

import timber.log.Timber

internal class SessionAttributeMapCleaner {

    companion object {
        private const val KEY_LENGTH = 200
        private const val VALUE_LENGTH = 10000
    }

    fun clean(sessionAttributes: Map<String, String>): MutableMap<String, String> {
        val checkedAttributes = mutableMapOf<String, String>()

        sessionAttributes.forEach {
            if (validateSessionAttribute(it)) {
                checkedAttributes[it.key] = it.value
            }
        }

        return checkedAttributes.toMutableMap()
    }

    private fun validateSessionAttribute(entry: Map.Entry<String, String>): Boolean {
        return if (isKeyValid(entry.key) && isValueValid(entry.value)) {
            true
        } else {
            Timber.d("Session Attribute {${entry.key}} removed as it failed validation")
            false
        }
    }

    /**
     * A key made only of spaces counts as blank and is rejected.
     */
    private fun isKeyValid(key: String) = !key.isBlank() && key.length <= KEY_LENGTH

    private fun isValueValid(value: String) = value.length <= VALUE_LENGTH
}
