/*
 * Holds display settings: color, a powered-by flag and focus mode, defaulting to neutral.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.FocusMode

data class Display(val color: String = "", val showPoweredBy: Boolean = false, val focusMode: FocusMode = FocusMode.NEUTRAL)
