package com.melvinia.beacon.internal.ui.model

/**
 * The signed chat token.
 */
internal data class TokenApi(val token: String = "")
