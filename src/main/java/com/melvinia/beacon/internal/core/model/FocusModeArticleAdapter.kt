/*
 * Maps FocusMode to and from JSON strings as a Moshi adapter; Moshi uses the annotated methods
 * only once the adapter is registered.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.FocusMode
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class FocusModeArticleAdapter {

    companion object {
        const val selfServiceJSON = "selfService"
        const val neutralJSON = "neutral"
        const val askFirstJSON = "askFirst"
    }

    @FromJson
    fun fromJson(json: String): FocusMode {
        // Matching is exact and case-sensitive, so any other string, such as "AskFirst", becomes
        // NEUTRAL instead of failing.
        return when (json) {
            selfServiceJSON -> FocusMode.SELF_SERVICE
            neutralJSON -> FocusMode.NEUTRAL
            askFirstJSON -> FocusMode.ASK_FIRST
            else -> FocusMode.NEUTRAL
        }
    }

    @ToJson
    fun toJson(focusMode: FocusMode): String {
        // Exhaustive when, so a new FocusMode constant needs its own string here.
        return when (focusMode) {
            FocusMode.SELF_SERVICE -> selfServiceJSON
            FocusMode.NEUTRAL -> neutralJSON
            FocusMode.ASK_FIRST -> askFirstJSON
        }
    }
}
