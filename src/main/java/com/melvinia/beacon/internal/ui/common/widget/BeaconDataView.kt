/*
 * Hosts a list, a loading spinner and a message view in one frame and switches which of them is
 * visible. The children are inflated into this frame in onFinishInflate, which also configures the
 * list, so the lateinit fields and every render method depend on inflation having finished first.
 * bindAdapter attaches data and then reveals the list. Each show method hides the children it does
 * not use.
 */
package com.melvinia.beacon.internal.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.contract.ViewState
import app.di.KoinAccess
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.extensions.applyBeaconColour
import com.melvinia.beacon.internal.ui.extensions.hide
import com.melvinia.beacon.internal.ui.extensions.show
import com.melvinia.beacon.ui.R
import org.koin.core.inject
import timber.log.Timber

internal class BeaconDataView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr),
    KoinAccess {

    /**
     * These three fields are assigned in onFinishInflate, and reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var errorView: BeaconErrorView

    lateinit var recyclerView: RecyclerView

    lateinit var loadingView: ProgressBar

    /* Setup */

    private val beaconColours: BeaconColours by inject()

    /* View rendering */

    private fun setupRecyclerView() {
        // Vertical and not reversed, so the first item sits at the top.
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // Passes the gap and the first and last item margin dimensions to the decoration.
        recyclerView.addItemDecoration(
            ListPaddingDecoration(
                context,
                R.dimen.hs_beacon_card_list_item_gap,
                R.dimen.hs_beacon_card_list_first_item_top_margin,
                R.dimen.hs_beacon_card_list_last_item_bottom_margin
            )
        )
        recyclerView.applyBeaconColour(beaconColours)
    }

    /**
     * Replacing the adapter also switches to the list, even if an empty or error state was showing
     * before.
     */
    fun <VH : RecyclerView.ViewHolder> bindAdapter(adapter: RecyclerView.Adapter<VH>) {
        this.recyclerView.adapter = adapter
        showList()
    }

    /**
     * Checks whether the list can still scroll up.
     */
    fun canScroll(): Boolean = ViewCompat.canScrollVertically(recyclerView, -1)

    /* Android Lifecycle */

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Passing this as the root attaches the inflated children to this frame, which lets the
        // findViewById calls below find them.
        inflate(context, R.layout.hs_beacon_view_data_view, this)
        errorView = findViewById(R.id.beacon_data_message_view)
        recyclerView = findViewById(R.id.beacon_data_recycler_view)
        loadingView = findViewById(R.id.beacon_data_loading_view)
        // Must run after recyclerView is assigned.
        setupRecyclerView()
    }

    /* View states */

    /**
     * Render empty list messaging.
     */
    fun showEmpty(title: String, description: String) {
        // Unlike the other renderers, this does not call show() on the frame itself, so the frame
        // stays hidden if it was hidden before.
        errorView.showEmpty(title, description)
        loadingView.hide()
        recyclerView.hide()
    }

    /**
     * Render error fullscreen error view.
     */
    fun showError(
        errorState: ViewState.ErrorState,
        retry: (() -> Unit)?
    ) {
        // Makes the frame itself visible in case it was hidden.
        show()
        loadingView.hide()
        recyclerView.hide()
        errorView.showError(errorState, retry)
        // Logs the exception at warning level only when Beacon logging is enabled.
        if (Beacon.logsEnabled()) Timber.w(errorState.exception, "Beacon errorState: " + errorState.exception.message)
    }

    /**
     * Render the list result.
     */
    fun showList() {
        show()
        loadingView.hide()
        errorView.hide()
        recyclerView.show()
    }

    /**
     * Render the fullscreen loading view.
     */
    fun showLoading() {
        show()
        loadingView.show()
        errorView.hide()
        recyclerView.hide()
    }
}
