package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.internal.ui.model.BeaconCustomField

/**
 * A custom field typed as one line of text.
 */
internal class BeaconCustomFieldSingleView(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int,
    dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : BeaconCustomFieldView(context, attrs, defStyle, dataValueChanged) {

    override fun bind(field: BeaconCustomField) {
        super.bind(field)
        input.setSingleLine()
        // bindValue stores the value before showing it, so showing it reports no change.
        input.afterTextChanged {
            val text = it.toString()
            if (text != value.value) changeValue(text)
        }
    }
}
