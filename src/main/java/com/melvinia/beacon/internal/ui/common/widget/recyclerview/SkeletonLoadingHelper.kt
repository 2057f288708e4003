/*
 * Switches a RecyclerView between the skeleton placeholder adapter and the real adapter, replaying
 * a layout animation on each switch. The firstRun flag is the only state kept between calls. The
 * first hide uses a fade in from the bottom, and every later hide uses the plain fade in.
 */
package com.melvinia.beacon.internal.ui.common.widget.recyclerview

import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

class SkeletonLoadingHelper(
    private val recyclerView: RecyclerView,
    private val actualAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
) {
    private val skeletonAdapter = SkeletonAdapter()
    /**
     * Cleared by the first hide call, never reset.
     */
    private var firstRun = true

    fun show() {
        with(recyclerView) {
            adapter = skeletonAdapter
            layoutAnimation = AnimationUtils.loadLayoutAnimation(
                context,
                R.anim.hs_beacon_layout_animation_fade_in
            )
            // Makes the newly set animation play on the next layout pass.
            scheduleLayoutAnimation()
        }
    }

    fun hide() {
        with(recyclerView) {
            adapter = actualAdapter

            val animation = if (firstRun) {
                firstRun = false
                R.anim.hs_beacon_layout_animation_fade_in_from_bottom
            } else {
                R.anim.hs_beacon_layout_animation_fade_in
            }

            layoutAnimation = AnimationUtils.loadLayoutAnimation(
                context,
                animation
            )

            // Replays the animation so the real rows animate in after the skeleton rows.
            scheduleLayoutAnimation()
        }
    }
}
