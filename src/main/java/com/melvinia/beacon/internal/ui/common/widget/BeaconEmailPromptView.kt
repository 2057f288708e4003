/*
 * Shows an email entry form with a submit button and passes the typed address to a callback
 * supplied by the caller. The layout is inflated into this LinearLayout in init, and the child
 * views are looked up lazily, so they resolve only after inflation. Labels and button colours come
 * from injected string and colour providers. Validation is left to the caller, which reports back
 * through renderInvalidEmail or renderMissingEmail.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.di.KoinAccess
import app.ui.state.EmailPromptAction
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.ui.extensions.resetIfNotEmpty
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconEmailPromptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), KoinAccess {

    /**
     * Lazy lookups run on first access, after init has inflated the layout, and each result is
     * cached afterwards.
     */
    private val saveEmailButton: Button by lazy { findViewById<Button>(R.id.save_email_button) }
    private val emailLayout: TextInputLayout by lazy { findViewById<TextInputLayout>(R.id.email_prompt_layout) }
    private val email: TextInputEditText by lazy { findViewById<TextInputEditText>(R.id.email_prompt_email) }
    private val promptTitle: AppCompatTextView by lazy { findViewById<AppCompatTextView>(R.id.email_prompt_text) }
    private val stringResolver: BeaconStrings by inject()
    private val colours: BeaconColours by inject()

    init {
        LayoutInflater.from(context).inflate(R.layout.hs_beacon_view_email_prompt, this, true)
        with(email) {
            // Each text change passes the new text to resetIfNotEmpty on the surrounding layout.
            afterTextChanged { emailLayout.resetIfNotEmpty(it) }
        }
    }

    private fun applyStrings() {
        saveEmailButton.text = stringResolver.continueLabel
        emailLayout.hint = stringResolver.emailLabel
        promptTitle.text = stringResolver.emailText
    }

    /**
     * Reads the field at the moment of submission, not when the listener was set.
     */
    private fun withAction(buttonClick: (EmailPromptAction) -> Unit) =
        buttonClick(EmailPromptAction.SubmitEmail(this.email.text.toString()))

    /**
     * Android calls this only when the view is inflated from XML, so a view constructed in code
     * gets no strings or colours applied.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        saveEmailButton.applyBeaconColor(colours)
        saveEmailButton.applyBeaconTextColour(colours)
        applyStrings()
    }

    fun renderInvalidEmail() {
        emailLayout.error = stringResolver.emailValidationMessage
    }

    fun renderMissingEmail() {
        // The message is built from the email label.
        emailLayout.error = stringResolver.getRequiredFieldsMessage(stringResolver.emailLabel)
    }

    /**
     * Calling this again replaces both earlier listeners.
     */
    fun setListener(buttonClick: (EmailPromptAction) -> Unit) {
        saveEmailButton.setOnClickListener {
            withAction(buttonClick)
        }
        email.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                withAction(buttonClick)
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            false
        }
    }
}
