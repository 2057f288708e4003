package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import app.di.KoinAccess
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.koin.core.inject

/**
 * One custom field of the contact form: a labelled input holding the field's current value.
 * Subclasses decide how the user picks the value and how a value is shown.
 */
internal abstract class BeaconCustomFieldView(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int,
    private val dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : LinearLayout(context, attrs, defStyle), KoinAccess {

    protected val stringResolver: BeaconStrings by inject()
    protected val inputLayout: TextInputLayout
    protected val input: TextInputEditText

    protected lateinit var field: BeaconCustomField
        private set

    protected var value: BeaconCustomFieldValue = emptyCustomFieldValue()
        private set

    init {
        orientation = VERTICAL
        // Every field view holds inputs with the same ids, so their saved states would overwrite
        // each other; the form refills the values itself.
        isSaveFromParentEnabled = false
        LayoutInflater.from(context).inflate(R.layout.hs_beacon_view_custom_field, this, true)
        inputLayout = findViewById(R.id.customFieldLayout)
        input = findViewById(R.id.customFieldInput)
    }

    open fun bind(field: BeaconCustomField) {
        this.field = field
        inputLayout.hint = field.name
    }

    /**
     * Shows the value without reporting it as a change.
     */
    fun bindValue(value: BeaconCustomFieldValue) {
        this.value = value
        input.setText(displayText(value))
    }

    fun bindError(error: String) {
        inputLayout.error = error
    }

    fun getFieldAndValuePair(): Pair<BeaconCustomField, BeaconCustomFieldValue> = Pair(field, value)

    protected open fun displayText(value: BeaconCustomFieldValue): String = value.value

    /**
     * Stores the value the user picked, clears any error and reports the change.
     */
    protected fun changeValue(newValue: String) {
        value = BeaconCustomFieldValue(field.id, newValue)
        inputLayout.error = null
        dataValueChanged(field, value)
    }

    /**
     * For kinds picked from a dialog: the input takes no typing and opens the picker on tap.
     */
    protected fun usePicker(openPicker: () -> Unit) {
        input.isFocusable = false
        input.isCursorVisible = false
        input.keyListener = null
        input.setOnClickListener { openPicker() }
    }
}
