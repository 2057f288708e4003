/*
 * Groups three validity flags for the company, job title and avatar URL attributes.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconSpecialAttributesCheckResult(
    val isCompanyValid: Boolean,
    val isJobTitleValid: Boolean,
    val isAvatarURLValid: Boolean
)
