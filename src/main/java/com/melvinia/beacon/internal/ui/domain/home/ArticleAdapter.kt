/*
 * Builds the rows of a paged list of help articles, plus one footer row that offers a way to get
 * in touch, on top of LoadMoreAdapter. The adapter inflates the item and footer layouts and hands
 * each click callback to the view holder it creates. Item holders choose their look from the
 * article's concrete type. The footer fills its texts from injected strings on each bind.
 */
package com.melvinia.beacon.internal.ui.domain.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.di.KoinAccess
import com.melvinia.beacon.internal.ui.common.BeaconStrings
import com.melvinia.beacon.internal.ui.common.pagination.LoadMoreAdapter
import com.melvinia.beacon.internal.ui.extensions.bindPreviewText
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.model.ArticleDocUI
import com.melvinia.beacon.internal.ui.model.ArticleLinkUI
import com.melvinia.beacon.internal.ui.model.ArticleUI
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_item_article.*
import org.koin.core.inject

/**
 * itemClick goes up to LoadMoreAdapter, while footerClick is kept here because only the footer
 * holder built in this class needs it.
 */
internal class ArticleAdapter(
    itemClick: (ArticleUI) -> Unit,
    private val footerClick: () -> Unit
) : LoadMoreAdapter<ArticleUI>(itemClick) {

    override fun getFooterLayout(): Int = R.layout.hs_beacon_item_article_cant_find

    override fun getItemLayout(): Int = R.layout.hs_beacon_item_article

    override fun createFooterViewHolder(parent: ViewGroup): LoadMoreAdapter.FooterViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The layout is inflated with attachToRoot false so the list attaches the row itself.
        val view = inflater.inflate(getFooterLayout(), parent, false)
        return ArticleFooterViewHolder(view, footerClick)
    }

    override fun createItemViewHolder(parent: ViewGroup): ItemViewHolder<ArticleUI> {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(getItemLayout(), parent, false)
        return ArticleViewHolder(
            view
        )
    }

    internal class ArticleFooterViewHolder(
        view: View,
        footerClick: () -> Unit
    ) : LoadMoreAdapter.FooterViewHolder(view), KoinAccess {

        /**
         * Koin resolves this lazily, on the first bindFooter call.
         */
        private val stringResolver: BeaconStrings by inject()

        private val answerText: TextView = view.findViewById(R.id.cantFindAnswerText)
        private val answerButton: Button = view.findViewById(R.id.cantFindAnswerButton)

        init {
            // The listener is set once, because the footer callback never changes after creation.
            answerButton.setOnClickListener { footerClick() }
        }

        override fun bindFooter() {
            answerButton.text = stringResolver.getInTouchLabel
            answerText.text = stringResolver.cantFindAnswerText
        }
    }

    internal class ArticleViewHolder(
        override val containerView: View
    ) : ItemViewHolder<ArticleUI>(containerView), LayoutContainer {

        override fun bind(
            articleUI: ArticleUI,
            itemClick: (ArticleUI) -> Unit
        ) {
            // Only these two subtypes change the row; any other ArticleUI keeps the previous
            // content but still gets the click listener.
            when (articleUI) {
                is ArticleDocUI -> bindDocPreview(articleUI.title, articleUI.preview)
                is ArticleLinkUI -> bindLinkTitle(articleUI.title)
            }
            // The listener is reset on each bind so a recycled holder reports the item it shows
            // now, not an earlier one.
            articleContainer.setOnClickListener { itemClick(articleUI) }
        }

        /**
         * Link rows have no body text, so the icon marks them instead.
         */
        private fun bindLinkTitle(title: String) {
            articleTitle.text = title

            articleLinkIcon.show()
            articleBody.hide()
        }

        private fun bindDocPreview(title: String, preview: String) {
            articleTitle.text = title

            // The icon is hidden here because a recycled holder may last have shown a link row.
            articleLinkIcon.hide()
            preview.bindPreviewText(articleBody)
        }
    }
}
