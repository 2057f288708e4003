/*
 * Reports a fixed SDK version string, "2.1.0", through the ApplicationInformation contract.
 */
package com.melvinia.beacon.internal.core.util

internal class BeaconSDKApplicationInformation : ApplicationInformation {
  override fun versionName(): String {
    return "2.1.0"
  }
}
