/*
 * Base for Beacon screens. On creation it starts Koin and then observes the viewModel's state and
 * events, passing each non-null value to renderState or handleEvent. initToolbar and
 * setupFullToolbar install the toolbar, apply the injected colours and then call initViews, so
 * subclasses build their views after theming. Closing spreads down the back stack through
 * RESULT_BEACON_CLOSED, and the up and close menu items go to the injected BackNavigationPolicy.
 */
package com.melvinia.beacon.internal.ui.common

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import app.chat.contract.BeaconScreen
import app.di.KoinAccess
import app.di.KoinConfig
import app.ui.navigation.BackNavigationPolicy
import com.melvinia.beacon.internal.ui.extensions.tint
import com.melvinia.beacon.internal.ui.extensions.tintItems
import com.melvinia.beacon.ui.R
import org.koin.android.ext.android.inject

internal abstract class BeaconBaseActivity : AppCompatActivity(), BeaconScreen, KoinAccess {

    /**
     * Nullable because a layout may lack R.id.toolbar; every use below goes through a null-safe
     * call.
     */
    val toolbar by lazy { findViewById<Toolbar?>(R.id.toolbar) }

    /**
     * Lazy so the lookup waits until first access, after the subclass has set its content view.
     */
    val beaconRoot: View by lazy { findViewById<View>(R.id.beacon_root) }

    protected val colours: BeaconColours by inject()

    protected val stringResolver: BeaconStrings by inject()

    protected val navigationHandler: BackNavigationPolicy by inject()

    abstract fun initViews()

    /**
     * Open for subclasses to extend; setupToolbar calls it before initViews.
     */
    open fun applyColours() {
        toolbar?.setTitleTextColor(colours.toolbarTextColour)
        toolbar?.setBackgroundColor(colours.primaryColor)
        window.statusBarColor = colours.statusBarColour
    }

    private fun startKoin() {
        KoinConfig.starter.start(applicationContext)
    }

    private fun observeViewModel() {
        viewModel.state.observe(this, Observer { viewState ->
            viewState?.let { renderState(it) }
        })

        viewModel.events.observe(this, Observer { viewEvent ->
            viewEvent?.let { handleEvent(it) }
        })
    }

    fun initToolbar() {
        setupToolbar()
    }

    /**
     * Unlike setupFullToolbar, this skips applyColours and initViews and does nothing at all when
     * there is no toolbar.
     */
    fun setupBackToolbar() {
        toolbar?.let {
            setSupportActionBar(toolbar)
            applyBackIcon()
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    fun setupFullToolbar() {
        setupToolbar()
        applyBackIcon()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupToolbar() {
        toolbar?.apply {
            setSupportActionBar(toolbar)
        }
        applyColours()
        initViews()
    }

    /**
     * The back icon is tinted with the toolbar text colour so it matches the title, and it is set
     * both as the navigation icon and as the up indicator.
     */
    private fun applyBackIcon() {
        AppCompatResources.getDrawable(this, R.drawable.hs_beacon_ic_back)?.let { icon ->
            icon.tint(colours.toolbarTextColour)
            toolbar?.navigationIcon = icon
            supportActionBar?.setHomeAsUpIndicator(icon)
        }
    }

    /**
     * Zero animations suppress the exit transition; they are set right after finish, as the
     * platform asks.
     */
    fun finishWithoutAnimation() {
        finish()
        overridePendingTransition(0, 0)
    }

    fun hideHomeButton() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setHomeButtonEnabled(false)
    }

    fun finishWithResult() {
        setResult(RESULT_BEACON_CLOSED)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A closed child screen closes this one as well, passing the result on
        when (resultCode) {
            RESULT_BEACON_CLOSED -> finishWithResult()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Koin must be started before anything reads the injected fields, because inject()
        // resolves them lazily on first use.
        startKoin()
        observeViewModel()
    }

    /**
     * Items are tinted before the default handling so their icons stay legible on the primary
     * colour.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.tintItems(colours.toolbarTextColour)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The Boolean returned by the navigation policy becomes this handler's handled flag.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> navigationHandler.onUpPressed(this)
        R.id.menu_close -> navigationHandler.onBackPressed(this)
        else -> super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * 2001 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so a plain finish is never
         * mistaken for a close.
         */
        const val RESULT_BEACON_CLOSED = 2001
    }
}
