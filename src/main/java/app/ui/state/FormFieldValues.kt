/*
 * Holds a form's text inputs, its custom field values and a replaceable attachment list.
 */
package app.ui.state

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

internal data class FormFieldValues(
    val name: String,
    val subject: String,
    val message: String,
    val email: String,
    val fields: Map<BeaconCustomField, BeaconCustomFieldValue>,
    var attachments: List<String>
) {
    /**
     * Keys values by custom field id and drops zero-length ones, so {field 3 → "", field 5 → "x"}
     * gives {5: "x"}; fields sharing an id keep the last.
     */
    fun getFieldValuesById(): Map<Int, String> {
        return fields.entries
            .filter { it.value.value.isNotEmpty() }
            .associateBy({ it.key.id }, { it.value.value })
    }
}
