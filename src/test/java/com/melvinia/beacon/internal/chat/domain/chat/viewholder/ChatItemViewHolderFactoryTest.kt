/*
 * Checks that a chat list holder reused from a failed item for a sent one drops the red bubble and
 * the retry tap. For a file or an image bound as failed again, the tap sends it again. Three
 * failed items are covered: a message, a PDF and an image. For each, the factory creates a holder
 * whose first and fourth callbacks record what they get. The holder is bound to the failed item,
 * then to a sent copy, clicked, and checked that nothing was reported. Media items are then bound
 * as failed again and tapped.
 */
package com.melvinia.beacon.internal.chat.domain.chat.viewholder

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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatItemViewHolderFactoryTest {

    /** A holder that showed a failed item and is bound again to a sent one keeps neither its tap nor its red bubble; bound to a failed file or image after that, any tap on it retries. */
    @Test
    fun aRecycledHolderForgetsTheFailedItem() {
        // Themed with the widget theme so the item layouts' theme attributes resolve.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.HSBeaconTheme)
        // The holder is created inside a real RecyclerView with a layout manager, as in the chat
        // list.
        val parent = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        val factory = ChatItemViewHolderFactory()
        val reported = mutableListOf<ChatItemUi>()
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
            assertTrue(holder.showsFailedBubble())
            // A sent copy of the same item, changing only its status.
            holder.bind(if (failed is ChatMediaUi) failed.copy(mediaStatus = ChatEventStatus.sent)
                else (failed as ChatEventUi).copy(chatEventStatus = ChatEventStatus.sent))
            holder.itemView.performClick()
            assertFalse(failed.toString(), holder.showsFailedBubble())
            // The tap on the sent item reported nothing, so the failed item's retry tap was not
            // kept.
            assertEquals(emptyList<ChatItemUi>(), reported)
            if (failed is ChatMediaUi) {
                // failed again, a tap on the file's name or on the image sends it again
                holder.bind(failed)
                // The file is tapped on its name and the image on the customer image view.
                holder.itemView.findViewById<View>(if (failed === file) R.id.attachmentName else R.id.chatItemImageCustomer).performClick()
                assertEquals(listOf(failed), reported)
                reported.clear()
            }
        }
    }

    private fun ChatItemViewHolder<*>.showsFailedBubble(): Boolean {
        // The same drawable resource gives the same constant state, so the bubble is compared with
        // both failed bubble drawables by constant state.
        val bubble = itemView.findViewById<View>(R.id.chatItemBubble).background.constantState
        return listOf(R.drawable.hs_beacon_customer_chat_normal_bubble_failed_bg, R.drawable.hs_beacon_customer_chat_initial_bubble_failed_bg)
            .any { ContextCompat.getDrawable(itemView.context, it)!!.constantState == bubble }
    }
}
