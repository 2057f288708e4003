/*
 * Checked throwable type with no members, usable only as a distinct marker.
 */
package com.melvinia.beacon.internal.ui.domain.home;

public final class HomeException extends Throwable {
}
