package com.melvinia.beacon.internal.ui.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Who wrote a conversation thread: someone with a name and avatar, the user of this app, or
 * nobody known.
 */
internal sealed class BeaconThreadAuthor : Parcelable {
    @Parcelize
    data class Customer(
        val name: String?,
        val initials: String,
        val image: String?
    ) : BeaconThreadAuthor()

    @Parcelize
    object Self : BeaconThreadAuthor()

    @Parcelize
    object Unknown : BeaconThreadAuthor()
}
