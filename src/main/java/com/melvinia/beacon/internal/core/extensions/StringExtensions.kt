/*
 * Checks email syntax with Apache Commons, local addresses disallowed, top-level domains allowed.
 */
package com.melvinia.beacon.internal.core.extensions

import org.apache.commons.validator.routines.EmailValidator

fun String.isValidEmail(): Boolean = EmailValidator.getInstance(false, true).isValid(this)
