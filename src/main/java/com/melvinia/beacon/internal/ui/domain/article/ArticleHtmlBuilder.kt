/*
 * Builds a complete HTML page from an article body. It first rewrites protocol-relative image
 * sources to https, then points in-page anchors at the article's url, and wraps the result between
 * a fixed head and tail that load the bundled stylesheet.
 */
package com.melvinia.beacon.internal.ui.domain.article

import com.melvinia.beacon.internal.core.model.BeaconArticleDetails

internal class ArticleHtmlBuilder {

    private fun fixProtocolRelativeLinks(s: String) = s.replace("src=\"//", "src=\"https://")

    /**
     * <a href="#intro"> becomes <a href="URL#intro">. The match needs href to be the first
     * attribute and double-quoted.
     */
    private fun prefixAnchorLinks(s: String, url: String): String =
        s.replace("<a href=\"#", "<a href=\"$url#")

    // Wraps the article body in a page that loads the bundled stylesheet
    fun buildHtml(article: BeaconArticleDetails): String {
        val processedHtml = prefixAnchorLinks(fixProtocolRelativeLinks(article.text), article.url)

        return "$htmlHead$processedHtml$htmlTail"
    }

    companion object {
        /**
         * The head opens the div and article elements that htmlTail closes, so the two must stay
         * paired.
         */
        private var htmlHead = """<!doctype html>
            <html>
            <head>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0'>
            <link rel='stylesheet' type='text/css' href='file:///android_res/raw/hs_beacon_article.css'>
            </head>
            <body>
                <div class="c-article-container">
                    <article id="fullArticle">"""
        private var htmlTail = """</article>
            </div>
            </body>
            </html>"""
    }
}
