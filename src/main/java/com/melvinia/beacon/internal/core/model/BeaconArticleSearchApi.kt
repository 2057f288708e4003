/*
 * One page of article search results with previews and paging information.
 */
package com.melvinia.beacon.internal.core.model

internal data class BeaconArticleSearchApi(
    val items: List<ArticleApi.ArticleDocPreview>,
    val paging: BeaconPaging
)
