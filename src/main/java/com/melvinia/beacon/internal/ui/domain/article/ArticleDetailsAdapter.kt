/*
 * Shows a stack of opened help articles as cards, one per adapter item, with the newest inserted
 * at index 0. getView inflates a card or reuses a recycled one, and gets its ViewHolder from the
 * view tag. bind fills the title and the close button, and hands the article to the web view
 * together with a loading callback. That callback drives updateLoadingState, which swaps the
 * progress bar for the content and fades in the related-articles section only when the article has
 * related entries. Related rows are rebuilt on every bind, because recycled cards keep the rows of
 * the article they showed before.
 */
package com.melvinia.beacon.internal.ui.domain.article

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconArticleDetails
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColor
import com.melvinia.beacon.internal.ui.extensions.bindPreviewText
import com.melvinia.beacon.internal.ui.extensions.fadeIn
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.invisible
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R

/**
 * getView always inflates hs_beacon_article_details itself, so the resource handed to the base
 * class does not choose the card layout.
 */
internal class ArticleDetailsAdapter @JvmOverloads constructor(
    context: Context,
    resource: Int = 0,
    private val closeClick: (Int) -> Unit,
    private val linkClick: (String) -> Unit,
    private val relatedArticleClick: (String) -> Unit,
    private val stringResolver: BeaconStrings,
    private val colours: BeaconColours
) : ArrayAdapter<BeaconArticleDetails>(context, resource) {

    /**
     * ArrayAdapter.getItem throws on an empty list, so error only fires when index 0 holds a null.
     */
    fun getFirstArticle(): BeaconArticleDetails = getItem(0) ?: error("First Article not found")

    /**
     * remove works by value and drops the first equal element, so if two equal articles are
     * stacked, the earlier one goes, not necessarily the one at position.
     */
    fun removeArticleAt(position: Int) = remove(getItem(position))

    /**
     * Index 0 is the top of the stack, so the card for the newest article is at position 0.
     */
    fun prependArticle(article: BeaconArticleDetails) = insert(article, 0)

    /**
     * Looks up each child view once per inflated card; getView keeps the holder in the card's tag
     * so recycled cards skip the lookups.
     */
    class ViewHolder(
        view: View,
        private val beaconColours: BeaconColours,
        private val stringResolver: BeaconStrings
    ) {
        private val relatedSectionTitle = view.findViewById(R.id.relatedArticleSectionTitle) as TextView
        private val titleView = view.findViewById(R.id.articleTitle) as TextView
        private val closeButton = view.findViewById(R.id.articleClose) as FloatingActionButton
        private val loadingProgress = view.findViewById(R.id.beaconContentLoading) as ProgressBar
        private val articleWebView = view.findViewById(R.id.articleView) as BeaconArticleWebView
        private val relatedContainer = view.findViewById(R.id.articleRelatedContainer) as LinearLayout

        private fun showRelatedArticles(
            title: String,
            related: List<ArticleApi.ArticleDocPreview>,
            onClick: (String) -> Unit
        ) {
            val inflater = LayoutInflater.from(relatedContainer.context)
            relatedSectionTitle.text = title
            // A recycled card still holds the rows of its last bind after the section title.
            relatedContainer.removeViews(1, relatedContainer.childCount - 1)
            // Child 0 is the section title and each preview appends one row after it, so two
            // previews leave childCount at 3.
            related.forEach { preview ->
                val v = inflater.inflate(R.layout.hs_beacon_item_related_article, relatedContainer, false)
                val articleName = v.findViewById(R.id.relatedArticleTitle) as TextView
                val articlePreview = v.findViewById(R.id.relatedArticlePreview) as TextView
                articleName.text = preview.name
                preview.preview.bindPreviewText(articlePreview)
                // The article id travels in the tag so the click handler can report it
                v.tag = preview.id
                v.setOnClickListener {
                    onClick(it.tag as String)
                }
                relatedContainer.addView(v)
            }
        }

        // Hides the title together with the rows; the rows stay in the container until the next
        // showRelatedArticles call clears them.
        fun hideRelatedArticles() {
            relatedContainer.hide()
        }

        // Listeners are replaced on every bind, so a recycled card reports the position of its
        // current article to closeClick, not the position of an earlier one.
        fun bind(
            article: BeaconArticleDetails,
            closeClick: (Int) -> Unit,
            linkClick: (String) -> Unit,
            relatedItemClick: (String) -> Unit,
            loading: (Boolean) -> Unit,
            position: Int
        ) {
            titleView.text = article.name

            closeButton.setOnClickListener {
                closeClick(position)
            }

            articleWebView.loadArticle(article, linkClick, loading)

            // showRelatedArticles fills the container but never makes it visible; it becomes
            // visible only through updateLoadingState when loading ends.
            if (article.related.isEmpty()) {
                hideRelatedArticles()
            } else {
                showRelatedArticles(stringResolver.relatedArticles, article.related, relatedItemClick)
            }
        }

        // hasRelated is needed because a finished load must not fade in a related section that
        // bind hid for an article with no related entries.
        fun updateLoadingState(loading: Boolean, hasRelated: Boolean) {
            if (loading) {
                articleWebView.invisible()
                relatedContainer.hide()
                loadingProgress.show()
                loadingProgress.applyBeaconColor(beaconColours)
            } else {

                articleWebView.fadeIn()
                loadingProgress.hide()
                if (hasRelated) {
                    relatedContainer.fadeIn()
                }
            }
        }
    }

    /**
     * A null convertView means no recycled card is available, so a new card and holder are made
     * and linked through the tag.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.hs_beacon_article_details, parent, false)
            holder = ViewHolder(view, colours, stringResolver)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        // getItem returns null only for a stored null item; an index out of range throws inside
        // getItem before error is reached.
        val article = getItem(position) ?: error("Article not found at pos: $position")

        // hasRelated is read from this article when the callback runs, so the loading state always
        // matches the article bound to this card.
        holder.bind(article, closeClick, linkClick, relatedArticleClick, {
            holder.updateLoadingState(it, article.related.isNotEmpty())
        }, position)

        return view
    }
}
