package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.internal.ui.extensions.toPixels
import com.melvinia.beacon.internal.ui.model.BeaconAgent

private const val AVATAR_SIZE_DP = 32f
private const val AVATAR_SPACING_DP = 4f

/**
 * A row of avatars, one per agent taking part.
 */
internal class ParticipantsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = HORIZONTAL
    }

    /**
     * Replaces the avatars shown with one for each of the agents, in order.
     */
    fun renderParticipants(agents: List<BeaconAgent>) {
        removeAllViews()
        val size = AVATAR_SIZE_DP.toPixels(resources)
        val spacing = AVATAR_SPACING_DP.toPixels(resources)
        agents.forEach { agent ->
            val avatar = ParticipantAvatarView(context)
            avatar.renderOrInitials(agent.initials, agent.image)
            addView(avatar, LayoutParams(size, size).apply { marginEnd = spacing })
        }
    }

    /**
     * Same as renderParticipants, but the row is hidden when there are no agents.
     */
    fun renderAgentsOrHide(agents: List<BeaconAgent>) {
        show(agents.isNotEmpty())
        renderParticipants(agents)
    }
}
