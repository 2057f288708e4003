/*
 * Provides String helpers for the chat UI: turning HTML into styled text, cleaning preview text,
 * parsing colors, formatting conversation-title dates, filling the name placeholder, building
 * initials, and checking MIME types, URL path segments and file extensions. bindPreviewText uses
 * cleanUpPreview, which uses fromHtmlCompact, and initials builds on firstLetterAsCaptial. No
 * mutable state is shared, only constants and one regex.
 */
package com.melvinia.beacon.internal.ui.extensions

import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.util.Linkify
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import java.util.Locale
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

private const val PARAM_NAME = "name"
private const val PARAM_START = "{{ "
private const val PARAM_END = " }}"
private const val MIME_IMAGE = "image"
private const val MIME_GIF = "image/gif"
private const val GIF = "gif"

private val whiteSpacePattern = "\\s+".toRegex()

internal fun bindPreviewText(previewText: String?, previewTV: TextView) {
  // The view is shown only when the cleaned text is non-blank; null input, or HTML that renders to
  // whitespace only, hides it.
  previewText?.cleanUpPreview().takeIf { !it.isNullOrBlank() }?.also {
    previewTV.text = it
    previewTV.show()
  } ?: previewTV.hide()
}

internal fun String.cleanUpPreview(): String {
  val cleanedText = this.fromHtmlCompact().trim()
  // Whitespace runs, including newlines left by paragraph tags, become one space, so "Hi\n\n
  // there" becomes "Hi there" before the ellipsis.
  val condensedText = whiteSpacePattern.replace(cleanedText, " ")
  return if (condensedText.isNotBlank()) {
    condensedText + "\u2026"
  } else {
    condensedText
  }
}

internal fun String.firstLetterAsCaptial(): String {
  // Throws on a blank string, because substring(0, 1) needs at least one character after trimming.
  return trim().substring(0, 1).capitalize()
}

internal fun String.parseColor(): Int {
  if (this[0] != '#') throw IllegalArgumentException("Unknown color")

  // The digits are parsed as a Long so that eight-digit values above the Int range fit, and toInt
  // keeps the low 32 bits. For example, "#FF0000" becomes 0xFFFF0000.
  val color = substring(1).toLong(16)
  return when (length) {
    7 -> (color or 0X00000000ff000000) // #RRGGBB, made fully opaque
    9 -> color // #AARRGGBB
    else -> throw IllegalArgumentException("Unknown color")
  }.toInt()
}

internal fun String.fromHtml(): Spanned {
  return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)
}

internal fun String.fromHtml(imageGetter: Html.ImageGetter): Spanned {
  // On API 24 and later, the list tags are rewritten by HtmlListTagHandler first; older levels
  // pass the string unchanged.
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    Html.fromHtml(
        HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(this),
        Html.FROM_HTML_MODE_LEGACY,
        imageGetter,
        HtmlListTagHandler())
  } else {
    Html.fromHtml(this, imageGetter, HtmlListTagHandler())
  }
}

internal fun String.fromHtmlCompact(): Spanned {
  return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
}

private fun dayNumberSuffix(day: Int): String = when {
  // Checking 11 to 13 first makes 11 give "th" rather than "st", while 21 still gives "st".
  day in 11..13 -> "th"
  day % 10 == 1 -> "st"
  day % 10 == 2 -> "nd"
  day % 10 == 3 -> "rd"
  else -> "th"
}

internal fun String.formatForConversationTitle(): String {
  val localDateTime = LocalDateTime.ofInstant(Instant.parse(this), ZoneOffset.UTC)
  // The date is read in UTC rather than the device zone, the suffix is quoted so it prints
  // literally, and the result begins with a space.
  val pattern = " d'${dayNumberSuffix(localDateTime.dayOfMonth)}' MMMM yyyy"
  return DateTimeFormatter.ofPattern(pattern).format(localDateTime)
}

internal fun String?.formatName(name: String): String {
  // Only the exact "{{ name }}" placeholder is replaced; a null receiver yields an empty string.
  return this?.replace("$PARAM_START$PARAM_NAME$PARAM_END", name) ?: ""
}

internal fun String.linkifyWithoutFromHtml(): Spannable {
  return SpannableString(this).apply {
    LinkifyCompat.addLinks(this, Linkify.ALL)
  }
}

internal fun String.isImage(): Boolean {
  return this.contains(MIME_IMAGE)
}

internal fun String.isGif(): Boolean {
  return this == MIME_GIF || this.toLowerCase(Locale.ROOT) == GIF
}

internal fun String.initials(): String {
  if (isNotBlank()) {
    val splitName = trim().split(regex = Regex("\\s"))
    if (splitName.size == 1) {
      return splitName.first().firstLetterAsCaptial()
    } else if (splitName.size > 1) {
      return splitName.first().firstLetterAsCaptial() + splitName.last().firstLetterAsCaptial()
    }
  }
  return ""
}

internal fun String.imageUrlExtension(): String? {
  val splitUrl = split("/")
  return if (splitUrl.size >= 6) {
    splitUrl[5]
      .substringBefore("?")
      .substringAfter(".")
  } else {
    null
  }
}

internal fun String.imageUrlNameAndExtension(): String? {
  return split("/")
    .let {
      if (it.size >= 6) {
        it[5].substringBefore("?")
      } else {
        null
      }
    }
}

internal fun String.isImageFileExtension(): Boolean {
  var imageExt = false
  val lastDot = lastIndexOf('.')
  // lastDot > 0 rejects names with no dot, or whose only dot is first, like ".png".
  if (lastDot > 0) {
    val extension = substring(lastDot + 1).toLowerCase()
    imageExt = when (extension) {
      "jpeg", "jpg", "png", "bmp" -> true
      else -> false
    }
  }
  return imageExt
}

internal fun String.isExtensionValid(validExtensions: List<String>): Boolean {
  var validExtension = false
  val lastDot = lastIndexOf('.')
  if (lastDot > 0) {
    val extension = substring(lastDot + 1).toLowerCase()
    // The extension is lowercased, so only lowercase list entries can match.
    validExtension = validExtensions.contains(extension)
  }
  return validExtension
}

internal fun String.toSpannableStringBuilder(): SpannableStringBuilder {
  return SpannableStringBuilder(this)
}
