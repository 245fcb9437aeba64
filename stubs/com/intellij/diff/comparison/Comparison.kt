// Stand-in for the comparison engine, which can't be had here: only the members this library
// calls. The diffing itself is done by java-diff-utils.
package com.intellij.diff.comparison

import com.github.difflib.DiffUtils
import com.intellij.diff.util.MergeRange
import com.intellij.diff.util.Range

/**
 * IGNORE_WHITESPACES takes lines and words that differ only in whitespace as equal.
 */
enum class ComparisonPolicy { DEFAULT, IGNORE_WHITESPACES }

interface CancellationChecker {
  companion object {
    /** Never cancels. */
    val EMPTY: CancellationChecker = object : CancellationChecker {}
  }
}

/**
 * The changed blocks of a two-way line comparison, in order.
 */
class LineChanges(private val changes: List<Range>) {
  fun iterateChanges(): List<Range> = changes
}

/**
 * A word-level difference: [startOffset1, endOffset1) of the first text against
 * [startOffset2, endOffset2) of the second.
 */
data class WordFragment(val startOffset1: Long, val endOffset1: Long, val startOffset2: Long, val endOffset2: Long)

/**
 * Each block where the two lists differ, as item index ranges.
 */
private fun changes(items1: List<String>, items2: List<String>): List<Range> =
  DiffUtils.diff(items1, items2).deltas.map {
    Range(it.source.position, it.source.position + it.source.size(), it.target.position, it.target.position + it.target.size())
  }

object ByLineRt {
  fun compare(lines1: List<String>, lines2: List<String>, policy: ComparisonPolicy, checker: CancellationChecker): LineChanges =
    LineChanges(lineChanges(lines1, lines2, policy))

  /**
   * The blocks where side 1 or side 3 differs from the base, side 2. Changes that overlap or touch
   * in the base join, so between two blocks at least one line is the same on all three sides.
   */
  fun compare(lines1: List<String>, lines2: List<String>, lines3: List<String>,
              policy: ComparisonPolicy, checker: CancellationChecker): List<MergeRange> {
    // Each change is (side, Range(base start, base end, side start, side end)).
    val changes = listOf(lines1, lines3)
      .flatMapIndexed { side, lines -> lineChanges(lines2, lines, policy).map { side to it } }
      .sortedBy { it.second.start1 }
    // How many lines each side has gained over the base so far.
    val shifts = IntArray(2)
    val result = mutableListOf<MergeRange>()
    var i = 0
    while (i < changes.size) {
      val start = changes[i].second.start1
      var end = start
      val startShifts = shifts.copyOf()
      while (i < changes.size && changes[i].second.start1 <= end) {
        val (side, range) = changes[i++]
        end = maxOf(end, range.end1)
        shifts[side] += (range.end2 - range.start2) - (range.end1 - range.start1)
      }
      result += MergeRange(start + startShifts[0], end + shifts[0], start, end, start + startShifts[1], end + shifts[1])
    }
    return result
  }

  private fun lineChanges(lines1: List<String>, lines2: List<String>, policy: ComparisonPolicy): List<Range> =
    changes(lines1.map { it.comparable(policy) }, lines2.map { it.comparable(policy) })

  private fun String.comparable(policy: ComparisonPolicy): String =
    if (policy == ComparisonPolicy.IGNORE_WHITESPACES) filterNot(Char::isWhitespace) else this
}

object ByWordRt {
  /** Words, whitespace runs and single other chars. */
  private val token = Regex("""\w+|\s+|.""", RegexOption.DOT_MATCHES_ALL)

  /**
   * The differing spans of two texts, in order, at word granularity; none when they are equal.
   */
  fun compare(text1: CharSequence, text2: CharSequence, policy: ComparisonPolicy, checker: CancellationChecker): List<WordFragment> {
    val tokens1 = tokens(text1, policy)
    val tokens2 = tokens(text2, policy)
    return changes(tokens1.map(text1::substring), tokens2.map(text2::substring)).map {
      val (from1, to1) = span(tokens1, it.start1, it.end1, text1.length)
      val (from2, to2) = span(tokens2, it.start2, it.end2, text2.length)
      WordFragment(from1, to1, from2, to2)
    }
  }

  private fun tokens(text: CharSequence, policy: ComparisonPolicy): List<IntRange> =
    token.findAll(text).map { it.range }
      .filter { policy == ComparisonPolicy.DEFAULT || !text[it.first].isWhitespace() }.toList()

  /** The char offsets of tokens [start, end); an empty span sits at the next token or the text's end. */
  private fun span(tokens: List<IntRange>, start: Int, end: Int, length: Int): Pair<Long, Long> {
    val from = tokens.getOrNull(start)?.first ?: length
    val to = if (end > start) tokens[end - 1].last + 1 else from
    return from.toLong() to to.toLong()
  }
}

object ComparisonMergeUtil {
  /**
   * The base with the word changes of both sides applied, or null when a change of one side
   * overlaps or touches a change of the other. The same change on both sides counts once.
   */
  fun tryResolveConflict(leftText: CharSequence, baseText: CharSequence, rightText: CharSequence): CharSequence? {
    val edits = listOf(leftText, rightText).flatMap { text ->
      ByWordRt.compare(baseText, text, ComparisonPolicy.DEFAULT, CancellationChecker.EMPTY).map {
        Triple(it.startOffset1.toInt(), it.endOffset1.toInt(), text.substring(it.startOffset2.toInt(), it.endOffset2.toInt()))
      }
    }.distinct().sortedBy { it.first }
    if (edits.zipWithNext().any { (a, b) -> b.first <= a.second }) return null
    return edits.foldRight(StringBuilder(baseText)) { (from, to, text), result -> result.replace(from, to, text) }.toString()
  }
}
