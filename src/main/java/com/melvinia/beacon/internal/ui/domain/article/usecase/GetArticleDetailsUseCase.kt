package com.melvinia.beacon.internal.ui.domain.article.usecase

import app.data.store.BeaconRepository
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails

/**
 * Fetches one docs article, with its related and linked articles.
 */
internal class GetArticleDetailsUseCase(private val repository: BeaconRepository) {

    suspend fun execute(id: String): BeaconArticleDetails = repository.getArticleDetails(id)
}
