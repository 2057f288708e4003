package com.melvinia.beacon.internal.core.model

/**
 * Paging block of a list response; pages counts from 1.
 */
internal data class BeaconPaging(
    val page: Int = 1,
    val pages: Int = 1
) {
    fun hasMore(): Boolean = page < pages
}
