/*
 * The only action variant is GetBeacon, which carries a signature string and a
 * BeaconScreenSelector.
 */
package app.ui.state

import app.chat.contract.Action
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector

internal sealed class ScreenRequest : Action {
    data class GetBeacon(
        val signature: String,
        val screenSelector: BeaconScreenSelector
    ) : ScreenRequest()
}
