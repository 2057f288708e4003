package com.melvinia.beacon;

import com.melvinia.beacon.internal.core.api.CoreApiClient;
import com.melvinia.beacon.internal.core.model.ArticleApi;
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Each call is forwarded unchanged to CoreApiClient. The constructor is package-private, so
 * callers get the cached instance from Beacon.getRepositoryInstance().
 */
public class BeaconRepository {

    private static final String TAG = "BeaconRepository";
    private final CoreApiClient coreApiClient;
    private static BeaconRepository INSTANCE = null;

    BeaconRepository(CoreApiClient coreApiClient) {
        this.coreApiClient = coreApiClient;
    }

    /**
     * Get a list of suggested articles.
     *
     * @return List<ArticleApi>
     */
    public List<ArticleApi> getSuggestions() {
        return coreApiClient.getSuggestions();
    }

    /**
     * Search for available help articles you can show the user.
     *
     * @param query The query the user is searching for
     * @return List<ArticleApi.ArticleDocPreview>
     */
    public List<ArticleApi.ArticleDocPreview> searchArticles(@NotNull String query) {
        // The query is passed through as is, with no trimming or empty check here.
        return coreApiClient.searchArticles(query);
    }

    /**
     * Get a specific Beacon Article (Knowledge Base Doc)
     *
     * @param articleId The id of the article to read
     * @return the article details
     */
    public BeaconArticleDetails getArticleById(String articleId) {
        return coreApiClient.getArticleById(articleId);
    }
}
