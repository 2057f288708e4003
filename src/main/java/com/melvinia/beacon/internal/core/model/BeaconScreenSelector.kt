package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconScreens
import java.io.Serializable

/**
 * The screen to open and its arguments (for ARTICLE_SCREEN the article id first). Travels as an
 * intent extra.
 */
internal data class BeaconScreenSelector(
    val screen: BeaconScreens,
    val args: List<String> = emptyList()
) : Serializable {

    companion object {
        fun default() = BeaconScreenSelector(BeaconScreens.DEFAULT)
    }
}
