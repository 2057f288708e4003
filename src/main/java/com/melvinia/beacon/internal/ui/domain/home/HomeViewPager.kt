package com.melvinia.beacon.internal.ui.domain.home

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.melvinia.beacon.ui.R

/**
 * The home pager. Its two pages, Answers and Ask, are the child views declared in the layout
 * (R.id.homeAnswersView and R.id.homeAskChooserView); it supplies its own adapter for them, so
 * the tabs can be set up from it (HomeActivity names the tabs). Swiping between the pages can be
 * turned off.
 */
internal class HomeViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    private var horizontalScrollEnabled = true

    fun setHorizontalScrollEnabled(enabled: Boolean) {
        horizontalScrollEnabled = enabled
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        adapter = HomePagerAdapter(listOf(findViewById(R.id.homeAnswersView), findViewById(R.id.homeAskChooserView)))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        horizontalScrollEnabled && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        horizontalScrollEnabled && super.onTouchEvent(ev)

    /**
     * Hands out the pager's own child views as its pages; they stay attached when a page is
     * destroyed.
     */
    private class HomePagerAdapter(private val pages: List<View>) : PagerAdapter() {

        override fun getCount(): Int = pages.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any = pages[position]

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) = Unit

        override fun isViewFromObject(view: View, item: Any): Boolean = view === item
    }
}
