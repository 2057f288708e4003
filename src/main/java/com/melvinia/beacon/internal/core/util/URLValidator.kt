/*
 * Checks URL strings by handing each one straight to Android's URLUtil.isValidUrl.
 */
package com.melvinia.beacon.internal.core.util

import android.webkit.URLUtil

internal class URLValidator : ValidatesUrlContract {
  override fun isUrlValid(url: String): Boolean {
    return URLUtil.isValidUrl(url)
  }
}
