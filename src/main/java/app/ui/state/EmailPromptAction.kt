/*
 * The email address the user typed into the email prompt.
 */
package app.ui.state

import app.chat.contract.Action

internal sealed class EmailPromptAction : Action {
    data class SubmitEmail(val email: String) : EmailPromptAction()
}
