/*
 * Builds side-by-side diffs by comparing two or three texts line by line with the IntelliJ
 * comparison engine, then refining each changed block of lines with a word-level comparison. Both
 * public entry points split their texts into lines and choose a whitespace policy. They then pass
 * the engine's line ranges to a shared private builder, which classifies each block and computes
 * the highlighted character ranges. The three-way entry builds one merge result and reads it
 * twice, producing a diff of each version against the current text.
 */
package fleet.diff

import andel.text.Text
import andel.text.TextLine
import andel.text.TextLines
import andel.text.TextRange
import andel.text.shift
import com.intellij.diff.comparison.ByLineRt
import com.intellij.diff.comparison.ByWordRt
import com.intellij.diff.comparison.CancellationChecker
import com.intellij.diff.comparison.ComparisonPolicy

fun ijDiff(leftText: Text, rightText: Text, ignoreWhitespace: Boolean = false): SideBySideDiff {
  // The chosen policy is used for the line comparison and is also passed on to the builder's word
  // comparison.
  val policy = if (ignoreWhitespace) ComparisonPolicy.IGNORE_WHITESPACES else ComparisonPolicy.DEFAULT
  val leftLines = leftText.lines()
  val rightLines = rightText.lines()

  // Lines are compared as plain strings, so the returned ranges are line indices into leftLines
  // and rightLines.
  val result = ByLineRt.compare(leftLines.map(TextLine::toString),
                                rightLines.map(TextLine::toString),
                                policy,
                                CancellationChecker.EMPTY)

  return ijDiff(
    changes = result.iterateChanges(),
    leftLines = leftLines,
    leftText = leftText,
    rightLines = rightLines,
    rightText = rightText,
    policy = policy,
  )
}

fun ij3WayDiff(current: Text, version1: Text, version2: Text?, ignoreWhitespace: Boolean = false): Pair<SideBySideDiff, SideBySideDiff?> {
  val policy = if (ignoreWhitespace) ComparisonPolicy.IGNORE_WHITESPACES else ComparisonPolicy.DEFAULT
  val currentLines = current.lines()
  val version1Lines = version1.lines()
  // When version2 is null, version1's lines fill the third side so the three-way compare can still
  // run, and only the first diff is built.
  val version2Lines = version2?.lines() ?: version1Lines

  val result = ByLineRt.compare(version1Lines.map(TextLine::toString),
                                currentLines.map(TextLine::toString),
                                version2Lines.map(TextLine::toString),
                                policy,
                                CancellationChecker.EMPTY)

  // Sides 1 and 2 of each merge fragment become a two-way range, so this diff shows version1 on
  // the left and current on the right.
  val diff = ijDiff(
    changes = result.map { fragment -> com.intellij.diff.util.Range(fragment.start1, fragment.end1, fragment.start2, fragment.end2) }.toList(),
    leftLines = version1Lines,
    leftText = version1,
    rightLines = currentLines,
    rightText = current,
    policy = policy,
  )

  val secondDiff = if (version2 != null) {
    // Sides 3 and 2 are used here, so this diff shows version2 on the left against the same
    // current lines.
    ijDiff(
      changes = result.map { fragment -> com.intellij.diff.util.Range(fragment.start3, fragment.end3, fragment.start2, fragment.end2) }.toList(),
      leftLines = version2Lines,
      leftText = version2,
      rightLines = currentLines,
      rightText = current,
      policy = policy,
    )
  }
  else {
    null
  }

  return Pair(diff, secondDiff)
}

private fun ijDiff(
  changes: Iterable<com.intellij.diff.util.Range>,
  leftLines: TextLines, leftText: Text,
  rightLines: TextLines, rightText: Text,
  policy: ComparisonPolicy,
): SideBySideDiff {
  val fragments = changes.map { lineRange ->
    val leftStartNumber = lineRange.start1
    val leftEndNumber = lineRange.end1
    val rightStartNumber = lineRange.start2
    val rightEndNumber = lineRange.end2
    // End indices are exclusive, so these are line counts; for example, start1=3 and end1=5 give 2
    // left lines.
    val leftLinesAmount = leftEndNumber - leftStartNumber
    val rightLinesAmount = rightEndNumber - rightStartNumber

    // a failing word-level comparison leaves the fragment without word ranges
    val (leftWordRanges, rightWordRanges) =
      if (leftLinesAmount > 0 || rightLinesAmount > 0) {
        kotlin.runCatching {
          // Only the characters spanning the block's lines are compared, so the word offsets are
          // relative to the block start and are shifted to absolute offsets further down.
          ByWordRt.compare(
            leftText.charSequence(leftStartNumber.fromChar(leftLines, leftText), leftEndNumber.fromChar(leftLines, leftText)),
            rightText.charSequence(rightStartNumber.fromChar(rightLines, rightText), rightEndNumber.fromChar(rightLines, rightText)),
            policy,
            CancellationChecker.EMPTY
          ).map { f -> TextRange(f.startOffset1, f.endOffset1) to TextRange(f.startOffset2, f.endOffset2) }.unzip()
        }.getOrElse { Pair(null, null) }
      }
      else {
        Pair(null, null)
      }
    val fragmentType = when {
      leftLinesAmount == 0 && rightLinesAmount == 0 -> SideBySideDiffFragmentType.UNCHANGED
      leftLinesAmount == 0 -> SideBySideDiffFragmentType.ADDED
      rightLinesAmount == 0 -> SideBySideDiffFragmentType.DELETED
      // If both sides have lines but the word comparison finds no differing ranges, the block
      // counts as unchanged; if the word comparison failed, its null ranges fall through to
      // MODIFIED.
      rightWordRanges?.isEmpty() == true && leftWordRanges?.isEmpty() == true -> SideBySideDiffFragmentType.UNCHANGED
      else -> SideBySideDiffFragmentType.MODIFIED
    }

    val addedRanges = when (fragmentType) {
      SideBySideDiffFragmentType.ADDED,
      SideBySideDiffFragmentType.MODIFIED -> rightWordRanges?.map { it.shift(rightLines[rightStartNumber].fromChar) }
      else -> emptyList()
    }
    val deletedRanges = when (fragmentType) {
      SideBySideDiffFragmentType.DELETED,
      SideBySideDiffFragmentType.MODIFIED -> leftWordRanges?.map { it.shift(leftLines[leftStartNumber].fromChar) }
      else -> emptyList()
    }

    // unzip yields two lists of equal length, or both are null together, so the non-null assertion
    // holds and zip keeps every pair.
    val inline = rightWordRanges?.zip(leftWordRanges!!)?.map { (r, l) ->
      FileDiffBuilder.InlineDiffFragment(l, r)
    }

    SideBySideDiffFragment(leftStartNumber,
                           leftLinesAmount,
                           rightStartNumber,
                           rightLinesAmount,
                           fragmentType,
                           inline,
                           addedRanges,
                           deletedRanges)
  }
  return SideBySideDiff(fragments)
}

/**
 * Maps a line index to its first char offset; an exclusive end index at or past the line count
 * maps to the end of the text.
 */
fun Int.fromChar(lines: TextLines, text: Text): Long = if (this < text.linesCount()) lines[this].fromChar else text.charsCount()
