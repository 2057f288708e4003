package com.melvinia.beacon.internal.ui.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

/**
 * A custom field of the contact form. Hidden fields are only sent with a pre-filled value.
 */
internal data class BeaconCustomField(
    val id: Int = 0,
    val required: Boolean = false,
    val type: BeaconCustomFieldType = BeaconCustomFieldType.singleline,
    val name: String = "",
    val options: List<Option> = emptyList(),
    val hidden: Boolean = false
) {
    data class Option(val id: Int = 0, val label: String = "")
}

internal data class BeaconCustomFieldApi(val items: List<BeaconCustomField> = emptyList())

/**
 * The constants are the JSON values.
 */
@Suppress("EnumEntryName")
internal enum class BeaconCustomFieldType {
    singleline,
    multiline,
    dropdown,
    date,
    number
}

/**
 * The value of a field nothing was entered for.
 */
internal fun emptyCustomFieldValue() = BeaconCustomFieldValue(-1, "")
