/*
 * Splits three texts into lines, compares them as strings, and turns each returned range into a
 * fragment whose counts come from end minus start. Conflict resolution goes to the platform merge
 * utility.
 */
@file:JvmName("ThreeSideDiffKt")

package fleet.diff

import andel.text.Text

import com.intellij.diff.comparison.ByLineRt
import com.intellij.diff.comparison.CancellationChecker
import com.intellij.diff.comparison.ComparisonMergeUtil
import com.intellij.diff.comparison.ComparisonPolicy

fun buildThreeSideDiff(left: Text,
                       middle: Text,
                       right: Text,
                       ignoreWhitespace: Boolean = false): ThreeSideDiff {
  // IGNORE_WHITESPACES treats lines that differ only in whitespace as equal.
  val policy = if (ignoreWhitespace) ComparisonPolicy.IGNORE_WHITESPACES else ComparisonPolicy.DEFAULT
  val leftLines = left.lines()
  val middleLines = middle.lines()
  val rightLines = right.lines()
  val result = ByLineRt.compare(
    leftLines.map(Any::toString),
    middleLines.map(Any::toString),
    rightLines.map(Any::toString), policy,
    CancellationChecker.EMPTY)
  // Ends are exclusive, so start 3 and end 5 give a count of 2.
  return ThreeSideDiff(result.map {
    ThreeSideDiffFragment(
      Triple(it.start1, it.start2, it.start3),
      Triple(it.end1 - it.start1, it.end2 - it.start2, it.end3 - it.start3)
    )
  })
}

/**
 * The result is nullable, so callers must handle null.
 */
fun tryResolveConflict(leftText: CharSequence, baseText: CharSequence, rightText: CharSequence): CharSequence? =
  ComparisonMergeUtil.tryResolveConflict(leftText, baseText, rightText)
