package app.ui.navigation

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.ui.common.BeaconBaseActivity
import com.melvinia.beacon.internal.ui.domain.home.HomeActivity
import com.melvinia.beacon.internal.ui.domain.message.BeaconSendMessageActivity
import com.melvinia.beacon.internal.ui.extensions.handleUpFromSecondary

/**
 * Up is hidden on home, and shown on the send-message screen only when docs are enabled or
 * previous conversations exist. Both back and up handlers always report the event as consumed.
 */
internal class BackNavigationPolicy(private val datastore: BeaconDatastore) {

    /**
     * Returns true if back button navigation controls are shown in the activities ActionBar.
     * i.e. if the [currentActivity] is a child of another Activity
     */
    fun isUpEnabled(currentActivity: BeaconBaseActivity): Boolean =
        when (currentActivity) {
            is BeaconSendMessageActivity -> datastore.docsEnabled || datastore.hasPreviousConversations
            is HomeActivity -> false
            else -> true
        }

    /**
     * Handles navigation when the Home (up) button is pressed. Always returns true.
     */
    fun onUpPressed(currentActivity: BeaconBaseActivity): Boolean = navigateUpFromSecondary(currentActivity)

    /**
     * Handles navigation when the back button is pressed. Always returns true.
     */
    fun onBackPressed(currentActivity: BeaconBaseActivity): Boolean {
        // Back always finishes with a result instead of falling through to default back handling.
        currentActivity.finishWithResult()
        return true
    }

    private fun navigateUpFromSecondary(currentActivity: BeaconBaseActivity): Boolean {
        currentActivity.handleUpFromSecondary()
        return true
    }
}
