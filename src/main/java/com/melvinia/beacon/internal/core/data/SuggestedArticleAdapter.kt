/*
 * Moshi adapter converting between the flat JSON suggested-article shape and the two
 * SuggestedArticle variants, choosing the variant by whether an id is present.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.SuggestedArticleJson
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class SuggestedArticleAdapter {

    @FromJson
    fun fromJson(json: SuggestedArticleJson): SuggestedArticle {
        // A null or empty id selects the URL variant, with a missing title or url becoming an
        // empty string; any other id wins even if title and url are also set.
        return if (json.id.isNullOrEmpty()) {
            SuggestedArticle.SuggestedArticleWithUrl(
                json.title.orEmpty(),
                json.url.orEmpty()
            )
        } else {
            SuggestedArticle.SuggestedArticleWithId(json.id)
        }
    }

    @ToJson
    fun toJson(suggestedArticle: SuggestedArticle): SuggestedArticleJson {
        return when (suggestedArticle) {
            is SuggestedArticle.SuggestedArticleWithUrl -> {
                SuggestedArticleJson(
                    null,
                    suggestedArticle.title,
                    suggestedArticle.url
                )
            }
            is SuggestedArticle.SuggestedArticleWithId -> {
                SuggestedArticleJson(
                    suggestedArticle.id,
                    null,
                    null
                )
            }
        }
    }
}
