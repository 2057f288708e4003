/*
 * Extension functions that paint Android views with the colours in a BeaconColours value, set
 * RecyclerView item margins given in dp, render HTML text with images and links, and offer small
 * helpers for the keyboard, snackbars, drawable tinting and menu icons. Most colouring helpers use
 * backgroundColour for fills and textColour for foreground. The luminance check decides when
 * alternateColour replaces the background colour. toPixels serves the margin helpers, and tint
 * serves the FAB and menu helpers.
 */
package com.melvinia.beacon.internal.ui.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EdgeEffect
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.ui.common.BeaconColours
import com.melvinia.beacon.internal.ui.common.widget.GlideImageGetter
import com.melvinia.beacon.ui.R

import kotlin.math.roundToInt

/**
 * Cut-off on the 0–255 luma scale used by isLuminanceMoreThanVisualThreshold; a colour scoring at
 * or above it counts as light.
 */
private const val luminanceThreshold = 138
/**
 * Alpha out of 255 (about 71% opacity): white 0xFFFFFFFF becomes 0xB4FFFFFF.
 */
private const val defaultAlphaForSecondaryText = 180

internal fun Button.applyBeaconColor(beaconColours: BeaconColours) {
  // An existing background is tinted in place, which keeps that drawable. Only a null background
  // is replaced by a flat ColorDrawable.
  if (background != null) {
    DrawableCompat.setTint(background, beaconColours.backgroundColour)
  } else {
    background = ColorDrawable(beaconColours.backgroundColour)
  }
}

internal fun ImageView.applyBeaconColor(
  beaconColours: BeaconColours
) {
  ImageViewCompat.setImageTintList(
      this, ColorStateList.valueOf(beaconColours.backgroundColour)
  )
}

internal fun ProgressBar.applyBeaconColor(
  beaconColours: BeaconColours
) {
  indeterminateTintList = ColorStateList.valueOf(
      beaconColours.backgroundColour
  )
}

internal fun FloatingActionButton.applyBeaconColor(
  beaconColours: BeaconColours
) {
  val backgroundColour = beaconColours.backgroundColour
  val textColour = beaconColours.textColour

  // contentBackground may be null, and then the fill is left untinted; the icon takes textColour
  // so it stands against the fill.
  contentBackground?.tint(backgroundColour)

  (drawable).tint(textColour) // fab icon color
}

internal fun ImageView.applyBeaconColorWhenOnLightBackground(
  beaconColours: BeaconColours
) {
  // White scores 255, at least 138, so the icon uses alternateColour. Navy 0xFF000080 scores
  // rint(114×128/1000) = 15, so it keeps backgroundColour.
  ImageViewCompat.setImageTintList(
      this, ColorStateList.valueOf(
      if (beaconColours.backgroundColour.isLuminanceMoreThanVisualThreshold()) {
        beaconColours.alternateColour
      } else {
        beaconColours.backgroundColour
      }
  )
  )
}

internal fun View.applyBeaconColour(beaconColours: BeaconColours) {
  val backgroundColor = beaconColours.backgroundColour
  setBackgroundColor(backgroundColor)
}

/**
 * Same effect as the View overload; Kotlin picks this more specific overload statically when the
 * receiver is typed as ViewGroup.
 */
internal fun ViewGroup.applyBeaconColour(beaconColours: BeaconColours) {
  val backgroundColor = beaconColours.backgroundColour
  setBackgroundColor(backgroundColor)
}

internal fun RecyclerView.applyBeaconColour(beaconColours: BeaconColours) {
  // RecyclerView asks this factory for each edge effect it creates, so every overscroll glow gets
  // backgroundColour.
  edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
    override fun createEdgeEffect(
      view: RecyclerView,
      direction: Int
    ): EdgeEffect {
      return EdgeEffect(view.context).apply {
        color = beaconColours.backgroundColour
      }
    }
  }
}

internal fun TabLayout.applyBeaconColour(beaconColours: BeaconColours) {
  setSelectedTabIndicatorColor(beaconColours.textColour)
  setBackgroundColor(beaconColours.backgroundColour)
  // Unselected tabs show textColour at alpha 180 and the selected tab full textColour; the
  // indicator matches the selected label.
  setTabTextColors(
      ColorUtils.setAlphaComponent(
          beaconColours.textColour,
          defaultAlphaForSecondaryText
      ),
      beaconColours.textColour
  )
}

internal fun TextView.applyBeaconTextColour(beaconColours: BeaconColours) {
  setTextColor(beaconColours.textColour)
}

internal fun TextView.applyReducedAlphaBeaconTextColour(beaconColours: BeaconColours) {
  val color = ColorUtils.setAlphaComponent(
      beaconColours.textColour,
      defaultAlphaForSecondaryText
  )

  setTextColor(color)
}

/**
 * The cast throws ClassCastException unless the view sits in a RecyclerView. Every other margin is
 * set to zero, so after two of these helpers only the last one's margin remains. The value is in
 * dp: 8f at density 2.0 gives 16 px. Assigning layoutParams back makes the view request a new
 * layout.
 */
internal fun ViewGroup.changeMarginBottom(bottom: Float) {
  (layoutParams as RecyclerView.LayoutParams)
      .let {
        it.setMargins(
            0, 0, 0,
            bottom.toPixels(resources)
        )
        layoutParams = it
      }
}

/**
 * As with changeMarginBottom, the top, right and bottom margins become zero.
 */
internal fun ViewGroup.changeMarginLeft(left: Float) {
  (layoutParams as RecyclerView.LayoutParams)
      .let {
        it.setMargins(
            left.toPixels(resources), 0,
            0, 0
        )
        layoutParams = it
      }
}

internal fun ViewGroup.changeMarginRight(right: Float) {
  (layoutParams as RecyclerView.LayoutParams)
      .let {
        it.setMargins(
            0, 0,
            right.toPixels(resources), 0
        )
        layoutParams = it
      }
}

internal fun ViewGroup.changeMarginTop(top: Float) {
  (layoutParams as RecyclerView.LayoutParams)
      .let {
        it.setMargins(
            0, top.toPixels(resources),
            0, 0
        )
        layoutParams = it
      }
}

internal fun TextView.formatTextAsHtmlWithImages() {
  // Null or empty text returns at once, so no image getter is made and no links are added.
  if (this.text.isNullOrEmpty()) return

  val imageGetter = GlideImageGetter(this)

  text = HtmlCompat.fromHtml(
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(this.text.toString())
      } else {
        this.text.toString()
      },
      0,
      imageGetter, HtmlListTagHandler()
  )

  // Runs after parsing, so links are found in the spanned text; ALL covers web, email, phone and
  // map patterns.
  LinkifyCompat.addLinks(this, Linkify.ALL)
}

internal fun View.hideKeyboard() {
  val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Weights are the usual luma weights 0.299 R, 0.587 G and 0.114 B, with alpha ignored, so white
 * scores 255. Pure green scores 150 and passes the threshold of 138.
 */
fun Int.isLuminanceMoreThanVisualThreshold(): Boolean {
  // Mid grey 0xFF808080 scores (299+587+114)×128/1000 = 128, below 138, so it counts as dark.
  // Math.rint rounds halves to the even neighbour.
  return Math.rint(
      (299.0 * Color.red(this) + 587.0 * Color.green(this) + 114.0 * Color.blue(
          this
      )) / 1000.0
  ) >= luminanceThreshold
}

internal fun TextInputLayout.resetIfNotEmpty(textValue: Editable) {
  // An empty value leaves any error that is shown in place.
  if (textValue.isNotEmpty()) {
    error = null
  }
}

internal fun Button.setEnabledAndApplyBackgroundColor(
  shouldEnable: Boolean,
  beaconColours: BeaconColours
) {
  // isEnabled is set first on both paths. When disabled, the fixed hs_beacon_button_disabled_bg
  // colour is used instead of a beacon colour.
  isEnabled = shouldEnable
  if (shouldEnable) {
    applyBeaconColor(beaconColours)
  } else if (background != null) {
    DrawableCompat.setTint(
        background,
        ContextCompat.getColor(
            context, R.color.hs_beacon_button_disabled_bg
        )
    )
  } else {
    // As in applyBeaconColor, a missing background becomes a flat colour.
    background = ColorDrawable(ContextCompat.getColor(context, R.color.hs_beacon_button_disabled_bg))
  }
}

fun View.snack(
  @StringRes messageRes: Int,
  length: Int = Snackbar.LENGTH_LONG
) {
  // Resolves the resource and calls the String overload, so both use LENGTH_LONG by default.
  snack(resources.getString(messageRes), length)
}

fun View.snack(
  message: String,
  length: Int = Snackbar.LENGTH_LONG
) {
  Snackbar.make(this, message, length).show()
}

fun Drawable.tint(@ColorInt colour: Int) {
  // SRC_ATOP paints colour only where the drawable already has pixels, so the icon keeps its shape
  // and transparency.
  setColorFilter(colour, PorterDuff.Mode.SRC_ATOP)
}

internal fun Menu.tintItems(@ColorInt colour: Int) {
  for (index in 0 until size()) {
    val item = getItem(index)
    item.icon?.let {
      // mutate gives this icon its own state, so the filter does not spread to other users of the
      // same drawable resource.
      it.mutate()
      it.tint(colour)
    }
  }
}

/**
 * Converts dp to px and rounds to the nearest integer: 4.5f at density 1.5 is 6.75, which becomes
 * 7.
 */
fun Float.toPixels(resources: Resources) =
  TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, this, resources.displayMetrics
  ).roundToInt()
