/*
 * Checks three profile attributes independently and returns one boolean per attribute in a single
 * check result, so a caller can drop only the failing ones. The two text fields must not exceed a
 * length cap, and the avatar must also pass the injected URL validator. Each rejected value is
 * logged at debug level.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.internal.core.model.BeaconSpecialAttributesCheckResult
import com.melvinia.beacon.internal.core.util.ValidatesUrlContract
import timber.log.Timber

internal class BeaconSpecialAttributesValidator(val urlValidator: ValidatesUrlContract) {

    companion object {
        private const val SPECIAL_ATTRIBUTES_MAX_FIELD = 60
        private const val SPECIAL_ATTRIBUTES_MAX_URL = 200
    }

    fun validateAttributes(
        company: String,
        jobTitle: String,
        avatar: String
    ): BeaconSpecialAttributesCheckResult {
        val isValidCompany = validateFieldAttribute(company)
        val isValidJobTitle = validateFieldAttribute(jobTitle)
        val isValidAvatar = validateUrlAttribute(avatar)

        return BeaconSpecialAttributesCheckResult(
            isValidCompany,
            isValidJobTitle,
            isValidAvatar
        )
    }

    private fun validateFieldAttribute(value: String): Boolean {
        return if (value.length <= SPECIAL_ATTRIBUTES_MAX_FIELD) {
            true
        } else {
            logError(value)
            false
        }
    }

    private fun validateUrlAttribute(url: String): Boolean {
        // Length is tested first, so the URL validator is never called for strings over 200
        // characters; exactly 200 characters still passes.
        return if (url.length <= SPECIAL_ATTRIBUTES_MAX_URL && urlValidator.isUrlValid(url)) {
            true
        } else {
            logError(url)
            false
        }
    }

    private fun logError(value: String) {
        Timber.d("Special attribute with value: $value removed as it failed validation")
    }
}
