/*
 * Makes the input a tap target that opens a list dialog of the field's option labels, headed by a
 * leave-blank choice. The chosen option's label is shown and its id stored, and displayText turns
 * a bound id back into its label.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

/**
 * A custom field picked from the field's options; the value is the chosen option's id, and the
 * first choice leaves the field blank.
 */
internal class BeaconCustomFieldDropdownView(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int,
    dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : BeaconCustomFieldView(context, attrs, defStyle, dataValueChanged) {

    override fun bind(field: BeaconCustomField) {
        super.bind(field)
        usePicker { showOptions() }
    }

    override fun displayText(value: BeaconCustomFieldValue): String =
        field.options.firstOrNull { it.id.toString() == value.value }?.label ?: ""

    private fun showOptions() {
        // The leave-blank entry sits at index 0, so dialog index which maps to option which - 1.
        // For example, which 0 gives getOrNull(-1), which is null, and so an empty value, while
        // which 2 gives the second option.
        val labels = listOf(stringResolver.customFieldLeaveBlankText) + field.options.map { it.label }
        AlertDialog.Builder(context)
            .setTitle(stringResolver.customFieldSelectText)
            .setItems(labels.toTypedArray()) { _, which ->
                val option = field.options.getOrNull(which - 1)
                input.setText(option?.label ?: "")
                changeValue(option?.id?.toString() ?: "")
            }
            .show()
    }
}
