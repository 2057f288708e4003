package com.melvinia.beacon

/**
 * Thrown when the library is used before it is set up, or with values it can't accept.
 */
class SDKInitException(message: String) : RuntimeException(message)
