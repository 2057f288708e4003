package com.melvinia.beacon.internal.ui.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A file attached to a conversation thread.
 */
@Parcelize
internal data class BeaconAttachment(
    val id: String = "",
    val filename: String = ""
) : Parcelable
