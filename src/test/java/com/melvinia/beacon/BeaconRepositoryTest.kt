/*
 * Checks that the docs calls on the repository returned by Beacon.getRepositoryInstance are
 * answered by the stub server: suggestions, search, one article, and a missing article. They are
 * called from a plain test method, so each returns its result directly.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.ArticleApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import testsupport.StubServerRule

@RunWith(RobolectricTestRunner::class)
class BeaconRepositoryTest {

    @Test
    fun docsCallsAreAnsweredByTheServer() {
        Beacon.Builder().withBeaconId(server.beaconId).build()
        val repository = Beacon.getRepositoryInstance()

        val suggestions = repository.suggestions
        // Suggestions mix article previews and links; only the previews' ids are compared here,
        // and the link is checked on its own as the last entry.
        assertEquals(listOf("a1001", "a1002", "a1004"), suggestions.filterIsInstance<ArticleApi.ArticleDocPreview>().map { it.id })
        assertEquals(ArticleApi.ArticleLink("https://status.example.com/", "Service status"), suggestions.last())
        assertEquals(listOf("Reset your password", "When your account is locked"), repository.searchArticles("locked").map { it.name })
        val article = repository.getArticleById("a1003")
        assertEquals(listOf("Change your email address", "a1001"), listOf(article.name, article.related.single().id))
        // A missing article comes back as Retrofit's HttpException carrying the 404 status.
        assertEquals(404, assertThrows(HttpException::class.java) { repository.getArticleById("a9999") }.code())
    }

    companion object {
        @ClassRule
        @JvmField
        val stub = StubServerRule()
        private val server get() = stub.server
    }
}
