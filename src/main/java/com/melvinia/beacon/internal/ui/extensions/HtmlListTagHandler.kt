package com.melvinia.beacon.internal.ui.extensions

import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import org.xml.sax.XMLReader
import java.util.Stack

/**
 * Draws HTML lists for Html.fromHtml: bullets for <ul>, numbers for <ol>, indented per nesting
 * level. From Android N, Html handles <ul>/<ol>/<li> itself, so the tags are first renamed with
 * [replaceHtmlListTagsWithCustomListTags] to reach this handler.
 */
internal class HtmlListTagHandler : Html.TagHandler {

  /**
   * One entry per open list: the number of the next item, or null for a bulleted list.
   */
  private val lists = Stack<IntArray?>()

  override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
    when (tag.toLowerCase()) {
      UL, "ul" -> if (opening) lists.push(null) else popList(output)
      OL, "ol" -> if (opening) lists.push(intArrayOf(1)) else popList(output)
      LI, "li" -> if (opening) openItem(output) else closeItem(output)
    }
  }

  private fun popList(output: Editable) {
    if (lists.isNotEmpty()) lists.pop()
    ensureLineBreak(output)
  }

  private fun openItem(output: Editable) {
    ensureLineBreak(output)
    val counter = if (lists.isEmpty()) null else lists.peek()
    val marker = if (counter == null) "\u2022 " else "${counter[0]++}. "
    val start = output.length
    output.append(marker)
    output.setSpan(ItemStart(lists.size.coerceAtLeast(1)), start, start, Spanned.SPAN_MARK_MARK)
  }

  private fun closeItem(output: Editable) {
    ensureLineBreak(output)
    val mark = output.getSpans(0, output.length, ItemStart::class.java).lastOrNull() ?: return
    val start = output.getSpanStart(mark)
    output.removeSpan(mark)
    if (start != output.length) {
      output.setSpan(
          LeadingMarginSpan.Standard(INDENT_PX * mark.level),
          start,
          output.length,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      )
    }
  }

  private fun ensureLineBreak(output: Editable) {
    if (output.isNotEmpty() && output[output.length - 1] != '\n') {
      output.append("\n")
    }
  }

  private class ItemStart(val level: Int)

  companion object {
    private const val UL = "hs_ul"
    private const val OL = "hs_ol"
    private const val LI = "hs_li"
    private const val INDENT_PX = 30

    /**
     * Renames <ul>, <ol> and <li> (opening and closing, any attributes kept) to tags that
     * Html does not handle itself, so they are passed to [HtmlListTagHandler].
     */
    fun replaceHtmlListTagsWithCustomListTags(html: String): String =
      html.replace(LIST_TAG_PATTERN) { match -> "<${match.groupValues[1]}hs_${match.groupValues[2].toLowerCase()}" }

    private val LIST_TAG_PATTERN = Regex("<(/?)(ul|ol|li)(?=[\\s>/])", RegexOption.IGNORE_CASE)
  }
}
