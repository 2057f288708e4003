/*
 * Makes the input a tap target that opens a DatePickerDialog. The dialog starts on the stored date
 * when it parses, and the picked date is both shown in the input and reported through changeValue.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.app.DatePickerDialog
import android.content.Context
import android.util.AttributeSet
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import java.util.Calendar
import java.util.Locale

/**
 * A custom field picked as a date; the value is written as yyyy-MM-dd.
 */
internal class BeaconCustomFieldDateView(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int,
    dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : BeaconCustomFieldView(context, attrs, defStyle, dataValueChanged) {

    override fun bind(field: BeaconCustomField) {
        super.bind(field)
        usePicker { showDatePicker() }
    }

    private fun showDatePicker() {
        // Starts on the date already picked, or today when there is none.
        val parts = value.value.split("-").mapNotNull { it.toIntOrNull() }
        // An empty value splits into one blank part that parses to nothing, so year, month and day
        // all fall back to today.
        val today = Calendar.getInstance()
        val year = parts.getOrNull(0) ?: today.get(Calendar.YEAR)
        // Calendar and DatePickerDialog number months from 0, so a stored month of 3 opens as 2,
        // and the callback adds the 1 back.
        val month = parts.getOrNull(1)?.minus(1) ?: today.get(Calendar.MONTH)
        val day = parts.getOrNull(2) ?: today.get(Calendar.DAY_OF_MONTH)

        DatePickerDialog(context, { _, pickedYear, pickedMonth, pickedDay ->
            val date = String.format(Locale.US, "%04d-%02d-%02d", pickedYear, pickedMonth + 1, pickedDay)
            input.setText(date)
            changeValue(date)
        }, year, month, day).show()
    }
}
