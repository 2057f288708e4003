package com.melvinia.beacon.internal.chat.domain.chat.viewholder

import android.graphics.drawable.GradientDrawable
import android.view.ContextThemeWrapper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.internal.chat.model.AuthorUi
import com.melvinia.beacon.internal.chat.model.ChatEventStatus
import com.melvinia.beacon.internal.chat.model.ChatEventType
import com.melvinia.beacon.internal.chat.model.ChatEventUi
import com.melvinia.beacon.internal.chat.model.ChatItemUi
import com.melvinia.beacon.internal.chat.model.ChatMediaUi
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatItemViewHolderFactoryTest {

    /** A holder that showed a failed item and is bound again to a sent one keeps neither its tap nor its red bubble. */
    @Test
    fun aRecycledHolderForgetsTheFailedItem() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.HSBeaconTheme)
        val parent = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        val factory = ChatItemViewHolderFactory()
        val reported = mutableListOf<ChatItemUi>()
        val red = ContextCompat.getColor(context, R.color.hs_beacon_chat_customer_bubble_failed)
        val author = AuthorUi(7, "Ann Lee", "AL", null, isCustomer = true)
        val file = ChatMediaUi("a1", "e2", ChatEventStatus.failed, author, "receipt.pdf", "", 6, "application/pdf",
            null, localUri = null, isFromUnfurling = false)
        val items = listOf(
            ChatEventUi("e1", ChatEventType.message, ChatEventStatus.failed, author, "Hi"),
            file,
            file.copy(attachmentId = "a3", name = "photo.png", mime = "image/png")
        )
        items.forEach { failed ->
            @Suppress("UNCHECKED_CAST")
            val holder = factory.createViewHolder(parent, factory.getViewType(failed), { reported += it }, {}, {},
                { reported += it }, { _, _ -> }) as ChatItemViewHolder<ChatItemUi>
            holder.bind(failed)
            assertEquals(red, holder.bubbleColor())
            holder.bind(if (failed is ChatMediaUi) failed.copy(mediaStatus = ChatEventStatus.sent)
                else (failed as ChatEventUi).copy(chatEventStatus = ChatEventStatus.sent))
            holder.itemView.performClick()
            assertNotEquals(failed.toString(), red, holder.bubbleColor())
        }
        assertEquals(emptyList<ChatItemUi>(), reported)
    }

    private fun ChatItemViewHolder<*>.bubbleColor() =
        (itemView.findViewById<View>(R.id.chatItemBubble).background as GradientDrawable).color!!.defaultColor
}
