package com.melvinia.beacon.internal.ui.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One thread of a conversation as the conversation screen shows it.
 */
@Parcelize
internal data class BeaconThreadUI(
    val author: BeaconThreadAuthor,
    val createdAt: String,
    val body: String,
    val attachments: List<BeaconAttachment>
) : Parcelable
