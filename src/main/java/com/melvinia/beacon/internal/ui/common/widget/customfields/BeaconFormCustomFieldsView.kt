/*
 * Shows the form's custom fields as child views of this LinearLayout and collects what the user
 * enters. render builds one child view per non-hidden field, but only while childViews is empty.
 * Hidden fields get no view; their prefilled values are kept in a separate map. values() merges
 * the child views' current field/value pairs with that map, and areCustomFieldsValid checks the
 * merged result. Until render has run with custom fields enabled and non-empty, both return
 * nothing from child views.
 */
package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import app.di.KoinAccess
import app.ui.state.CustomFieldsState
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldType

internal class BeaconFormCustomFieldsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAccess {

    private val rootScope = getKoin().rootScope
    /**
     * Resolved from the Koin root scope only on first use, which happens when a validation error
     * is bound.
     */
    private val stringResolver: BeaconStrings by lazy { rootScope.get<BeaconStrings>() }

    /**
     * Keyed by field id and holding only non-hidden fields, so lookups by the id of a hidden field
     * return null.
     */
    private val childViews: MutableMap<Int, BeaconCustomFieldView> = mutableMapOf()
    /**
     * Lets values() still report hidden fields that were given a prefilled value, even though they
     * have no view.
     */
    private var hiddenPrefilledCustomFields: MutableMap<BeaconCustomField, BeaconCustomFieldValue> = mutableMapOf()

    fun render(
        state: CustomFieldsState,
        dataValueChanged: (field: BeaconCustomField, value: BeaconCustomFieldValue) -> Unit
    ) {
        if (state is CustomFieldsState.CustomFieldsLoaded) {
            renderCustomFields(
                state.config().customFieldsEnabled,
                state.customFields(),
                state.validation().missingFields(),
                state.preFilledValues().ifEmpty { state.formData().getFieldValuesById() },
                dataValueChanged
            )
        }
    }

    /**
     * Only fields present in values() are checked, and `all` on no entries gives true. A required
     * field whose value is an empty string makes this false.
     */
    fun areCustomFieldsValid(): Boolean {
        val requiredPrefilValues = this.values().filter { it.key.required }

        return requiredPrefilValues.all {
            it.value.value.isNotEmpty()
        }
    }

    fun values(): Map<BeaconCustomField, BeaconCustomFieldValue> {
        // Each child yields a (field, value) pair. The id keys are dropped and the pairs are
        // re-keyed by field, so if two pairs share a field, the later one wins.
        val data = childViews
            .mapValues { it.value.getFieldAndValuePair() }
            .values
            .toMap()
            .toMutableMap()
        // Added after the child pairs, so a hidden entry overwrites any child entry with an equal
        // field key.
        data.putAll(hiddenPrefilledCustomFields)
        return data
    }

    private fun renderCustomFields(
        customFieldsEnabled: Boolean,
        customFields: List<BeaconCustomField>,
        missingFields: List<BeaconCustomField>,
        preFilledValues: Map<Int, String>,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
    ) {
        with(this) {
            if (customFieldsEnabled && customFields.isNotEmpty()) {

                // Views are built once only. Later renders with a different field list or new
                // prefilled values do not rebuild them or re-apply values.
                if (childViews.isEmpty()) {
                    initViews(customFields, dataValueChanged, preFilledValues)
                }
                // Runs on every render, but it only adds or overwrites entries. Stale entries go
                // away only when the else branch clears the map.
                cacheHiddenCustomViewsWithTheirPrefilledValue(
                    customFields.filter { it.hidden },
                    preFilledValues
                )
                renderMissingRequiredFields(missingFields)

                show()
            } else {
                // Clearing both maps here means the next enabled render rebuilds every view from
                // scratch.
                removeAllViews()
                childViews.clear()
                hiddenPrefilledCustomFields.clear()
                hide()
            }
        }
    }

    private fun cacheHiddenCustomViewsWithTheirPrefilledValue(
        hiddenCustomFields: List<BeaconCustomField>,
        preFilledValues: Map<Int, String>
    ) {
        hiddenCustomFields.forEach { customField ->
            preFilledValues[customField.id]?.let {
                hiddenPrefilledCustomFields[customField] =
                    BeaconCustomFieldValue(customField.id, it)
            }
        }
    }

    private fun initViews(
        customFields: List<BeaconCustomField>,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
        preFilledValues: Map<Int, String>
    ) {
        customFields.filterNot { it.hidden }.forEach { field ->
            addCustomFieldView(field, dataValueChanged, preFilledValues[field.id])
        }
    }

    private fun addCustomFieldView(
        field: BeaconCustomField,
        dataValueChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
        prefilValue: String?
    ) {
        // Any type other than dropdown or date falls back to the single view.
        val fieldView = when (field.type) {
            BeaconCustomFieldType.dropdown -> BeaconCustomFieldDropdownView(context, null, 0, dataValueChanged)
            BeaconCustomFieldType.date -> BeaconCustomFieldDateView(context, null, 0, dataValueChanged)
            else -> BeaconCustomFieldSingleView(context, null, 0, dataValueChanged)
        }
        fieldView.id = ViewCompat.generateViewId()

        addView(fieldView)
        // The view is bound to its field first, and only then given a prefilled value.
        fieldView.bind(field)
        addPrefilled(fieldView, field.id, prefilValue)

        childViews[field.id] = fieldView
    }


    private fun addPrefilled(
        fieldView: BeaconCustomFieldView,
        customFieldId: Int,
        prefilledValue: String?
    ) {
        // A null or blank value such as "  " is skipped, leaving the view as bind left it.
        if (!prefilledValue.isNullOrBlank()) {
            fieldView.bindValue(BeaconCustomFieldValue(customFieldId, prefilledValue))
        }
    }

    private fun renderMissingRequiredFields(missingFields: List<BeaconCustomField>) {
        if (missingFields.isNotEmpty()) {
            // Missing fields with no child view, such as hidden ones, are skipped silently by the
            // safe call.
            missingFields.forEach { field ->
                childViews[field.id]?.bindError(stringResolver.customFieldsValidationError)
            }
        }
    }
}
