package app.ui.state

import com.melvinia.beacon.internal.ui.model.BeaconCustomField

/**
 * Which contact form fields failed validation; the form is valid only when none did.
 */
internal data class FieldValidation(
    val isNameMissing: Boolean = false,
    val isSubjectMissing: Boolean = false,
    val isMessageMissing: Boolean = false,
    val isEmailInvalid: Boolean = false,
    val missingCustomFields: List<BeaconCustomField> = emptyList()
) {
    fun isValid(): Boolean =
        !isNameMissing && !isSubjectMissing && !isMessageMissing && !isEmailInvalid &&
            missingCustomFields.isEmpty()

    fun missingFields(): List<BeaconCustomField> = missingCustomFields
}
