/*
 * Turns a side-by-side diff's line-based fragments into hover groups, character ranges and change
 * lists. A hover lookup binary-searches the fragments by right-side line, then widens to
 * neighbours that touch on both sides, and the list extension properties treat such a group as one
 * block. paintRange and editRange map a start line and count to a character range in a Text, with
 * editRange also taking a nearby line separator. getChanges emits word-level or whole-line
 * DiffChange entries, and mergeConsecutiveFragments joins touching fragments of the same type. The
 * searches need fragments sorted by right start line without overlap.
 */
package fleet.diff

import andel.text.Text
import andel.text.TextLines
import andel.text.TextRange
import andel.text.shift

/**
 * A two-way diff: its changed blocks, sorted by line.
 */
data class SideBySideDiff(val fragments: List<SideBySideDiffFragment>)

private fun fromChar(line: Int, lines: TextLines, text: Text): Long = line.fromChar(lines, text)

/**
 * Returns the fragments of the hovered group as a view of the list, or null when no fragment
 * covers the line.
 */
fun SideBySideDiff.hoveredFragments(lineNumber: Long): List<SideBySideDiffFragment>? {
  val range = hoveredFragmentsRange(lineNumber) ?: return null
  return fragments.subList(range.first, range.last + 1)
}

/**
 * Widens the hit outward while neighbours touch it on both sides. For example, a hit at left 3 (2
 * lines), right 5 (1 line), followed by a fragment at left 5 and right 6, gives start..end
 * spanning both.
 */
fun SideBySideDiff.hoveredFragmentsRange(lineNumber: Long): IntRange? {
  val hoveredFragmentIndex = fragments.findExactDiffFragmentByRightLine(lineNumber.toInt())
  if (hoveredFragmentIndex < 0) return null
  val hoveredFragment = fragments[hoveredFragmentIndex]

  var start = hoveredFragmentIndex
  var end = hoveredFragmentIndex
  var rightLineRange = hoveredFragment.rightStartLine until hoveredFragment.rightStartLine + hoveredFragment.rightLineCount
  var leftLineRange = hoveredFragment.leftStartLine until hoveredFragment.leftStartLine + hoveredFragment.leftLineCount

  // Each step extends both ranges back to the earlier fragment's start. A zero-count fragment
  // yields an empty `until` range whose last is first - 1, so the adjacency arithmetic still
  // holds.
  while (start > 0 && fragments[start - 1].isConnectedBefore(leftLineRange, rightLineRange)) {
    start--
    leftLineRange = IntRange(
      start = fragments[start].leftStartLine,
      endInclusive = leftLineRange.last)
    rightLineRange = IntRange(
      start = fragments[start].rightStartLine,
      endInclusive = rightLineRange.last)
  }
  // Mirrors the backward pass and grows both ranges to the end of each added fragment.
  while (end < fragments.size - 1 && fragments[end + 1].isConnectedAfter(leftLineRange, rightLineRange)) {
    end += 1
    leftLineRange = leftLineRange.first until fragments[end].leftStartLine + fragments[end].leftLineCount
    rightLineRange = rightLineRange.first until fragments[end].rightStartLine + fragments[end].rightLineCount
  }

  return start..end
}

/**
 * Uses a sign convention matching Kotlin's binarySearch: 1 means the fragment lies after the line,
 * and -1 means before. A miss yields -(insertion point) - 1.
 */
private fun List<SideBySideDiffFragment>.findExactDiffFragmentByRightLine(lineNumber: Int): Int {
  return binarySearch { fragment ->
    when {
      // This separate check lets a fragment with zero right lines match its own start line, which
      // the half-open test below would reject.
      lineNumber == fragment.rightStartLine -> 0
      lineNumber >= fragment.rightStartLine && lineNumber < fragment.rightStartLine + fragment.rightLineCount -> 0
      lineNumber < fragment.rightStartLine -> 1
      else -> -1
    }
  }
}

/**
 * Both sides must meet; touching on only one side does not connect fragments.
 */
private fun SideBySideDiffFragment.isConnectedBefore(leftLineRange: IntRange, rightLineRange: IntRange): Boolean =
  leftStartLine + leftLineCount == leftLineRange.first && rightStartLine + rightLineCount == rightLineRange.first

private fun SideBySideDiffFragment.isConnectedAfter(leftLineRange: IntRange, rightLineRange: IntRange): Boolean =
  leftStartLine == leftLineRange.last + 1 && rightStartLine == rightLineRange.last + 1

fun List<SideBySideDiffFragment>.findDiffFragmentByRightLine(lineNumber: Int): Int {
  val binarySearch = findExactDiffFragmentByRightLine(lineNumber)
  return if (binarySearch >= 0) {
    binarySearch
  }
  else {
    -binarySearch - 1
  }
}

/**
 * Each of these four values is computed as start + count for the Including variants and start +
 * count - 1 for the Excluding variants, whatever the names suggest.
 */
val SideBySideDiffFragment.leftEndLineIncluding: Int get() = leftStartLine + leftLineCount
val SideBySideDiffFragment.leftEndLineExcluding: Int get() = leftStartLine + leftLineCount - 1
val SideBySideDiffFragment.rightEndLineIncluding: Int get() = rightStartLine + rightLineCount
val SideBySideDiffFragment.rightEndLineExcluding: Int get() = rightStartLine + rightLineCount - 1

val List<SideBySideDiffFragment>.leftStartLine: Int get() = first().leftStartLine
val List<SideBySideDiffFragment>.leftEndLineIncluding: Int get() = last().leftEndLineIncluding
val List<SideBySideDiffFragment>.leftEndLineExcluding: Int get() = last().leftEndLineExcluding
/**
 * The counts are sums over the fragments, so they equal the group's span only when the fragments
 * touch without gaps. The start and end properties throw on an empty list.
 */
val List<SideBySideDiffFragment>.leftLineCount: Int get() = sumOf { it.leftLineCount }
val List<SideBySideDiffFragment>.rightStartLine: Int get() = first().rightStartLine
val List<SideBySideDiffFragment>.rightLineCount: Int get() = sumOf { it.rightLineCount }
val List<SideBySideDiffFragment>.rightEndLineIncluding: Int get() = last().rightEndLineIncluding
val List<SideBySideDiffFragment>.rightLinesCount: Int get() = sumOf { it.rightLineCount }
val List<SideBySideDiffFragment>.rightEndLineExcluding: Int get() = last().rightEndLineExcluding

/**
 * A mixed group, or an empty one, reports MODIFIED.
 */
val List<SideBySideDiffFragment>.type: SideBySideDiffFragmentType
  get() {
    val types = this.map { it.type }.toSet()

    return if (types.size == 1) {
      types.first()
    }
    else SideBySideDiffFragmentType.MODIFIED
  }

fun List<SideBySideDiffFragment>.leftEditRange(text: Text): TextRange =
  editRange(leftStartLine, leftLineCount, text)

fun List<SideBySideDiffFragment>.rightEditRange(text: Text): TextRange =
  editRange(rightStartLine, rightLineCount, text)

fun List<SideBySideDiffFragment>.leftPaintRange(text: Text): TextRange =
  paintRange(leftStartLine, leftLineCount, text)

fun SideBySideDiffFragment.leftPaintRange(text: Text): TextRange =
  paintRange(leftStartLine, leftLineCount, text)

fun List<SideBySideDiffFragment>.rightPaintRange(text: Text): TextRange =
  paintRange(rightStartLine, rightLineCount, text)

fun SideBySideDiffFragment.rightPaintRange(text: Text): TextRange =
  paintRange(rightStartLine, rightLineCount, text)

fun SideBySideDiffFragment.leftEditRange(text: Text): TextRange {
  return editRange(leftStartLine, leftLineCount, text)
}

fun SideBySideDiffFragment.rightEditRange(text: Text): TextRange =
  editRange(rightStartLine, rightLineCount, text)

/**
 * A non-empty range runs from the first line's start to the last line's end, excluding its
 * separator. Past the last text line, it runs to the end of the text.
 */
fun paintRange(
  fromLine: Int,
  linesCount: Int,
  text: Text,
): TextRange {
  if (linesCount > 0) {
    val lastLineInclusive = fromLine + linesCount - 1
    val from = fromChar(fromLine, text.lines(), text)
    val to = if (lastLineInclusive < text.linesCount()) text.line(lastLineInclusive).toCharExcludingSeparator else text.charsCount()
    return TextRange(from = from, to = to)
  }
  else {
    val atChar = if (fromLine > 0) fromChar(fromLine - 1, text.lines(), text) else 0L
    return TextRange(atChar, atChar)
  }
}

/**
 * Unlike paintRange, the end includes the last line's separator, so removing the range removes
 * whole lines.
 */
fun editRange(
  fromLine: Int,
  lineCount: Int,
  text: Text,
): TextRange {
  val lines = text.lines()
  if (lineCount > 0) {
    val lastLine = fromLine + lineCount - 1
    var from = fromChar(fromLine, lines, text)
    // a range whose last line has no separator takes the separator before it instead
    val to = if (lastLine < lines.size) {
      val toLine = lines[lastLine]
      if (toLine.toCharExcludingSeparator == toLine.toCharIncludingSeparator) {
        from = (from - 1).coerceAtLeast(0)
      }
      toLine.toCharIncludingSeparator
    }
    else {
      // When the last line lies past the text, the range ends at the text's end, and the start
      // moves back one character, clamped at 0.
      from = (from - 1).coerceAtLeast(0)
      text.charsCount()
    }
    return TextRange(from = from, to = to)
  }
  else {
    val atChar = fromChar(fromLine, lines, text)
    return TextRange(atChar, atChar)
  }
}

/**
 * Expands each fragment into DiffChange entries. Types other than MODIFIED, ADDED and DELETED
 * produce nothing.
 */
fun List<SideBySideDiffFragment>.getChanges(left: Text, right: Text): List<DiffChange> = flatMap { fragment ->
  when (fragment.type) {

    SideBySideDiffFragmentType.MODIFIED -> {
      val wordDiff = fragment.wordDiff
      // A MODIFIED fragment without word ranges throws IllegalArgumentException. The word ranges
      // are shifted by the start offset of the fragment's first line on each side.
      require(!wordDiff.isNullOrEmpty()) { "modification with empty word diff" }
      val lLineStartChar = left.line(fragment.leftStartLine).fromChar
      val rLineStartChar = right.line(fragment.rightStartLine).fromChar
      wordDiff.map {
        val type = when {
          // An empty old range means inserted text and an empty new range means removed text; only
          // ranges non-empty on both sides count as modified.
          it.oldRange.isEmpty() -> DiffType.ADDED
          it.newRange.isEmpty() -> DiffType.DELETED
          else -> DiffType.MODIFIED
        }
        DiffChange(shift(it.oldRange, lLineStartChar), shift(it.newRange, rLineStartChar), type)
      }
    }

    SideBySideDiffFragmentType.ADDED,
    SideBySideDiffFragmentType.DELETED,
    -> {
      // Whole-line changes span, on each side, from the first line's fromChar to the fromChar of
      // the line after the fragment.
      val type = if (fragment.type == SideBySideDiffFragmentType.ADDED) DiffType.ADDED else DiffType.DELETED
      val leftRange = TextRange(
        fromChar(fragment.leftStartLine, left.lines(), left),
        fromChar(fragment.leftEndLineIncluding, left.lines(), left)
      )
      val rightRange = TextRange(
        fromChar(fragment.rightStartLine, right.lines(), right),
        fromChar(fragment.rightEndLineIncluding, right.lines(), right)
      )
      listOf(DiffChange(leftRange, rightRange, type))
    }
    else -> emptyList()
  }
}

/**
 * Merges runs of same-type fragments that touch on both sides, keeping the first fragment's start
 * lines and summing the counts. Non-touching fragments are kept as they are.
 */
fun List<SideBySideDiffFragment>.mergeConsecutiveFragments(): List<SideBySideDiffFragment> {

  if (isEmpty()) return this

  val result = mutableListOf<SideBySideDiffFragment>(first())

  for (i in 1 until size) {
    val last = result.last()
    if (last.type == this[i].type &&
        last.leftStartLine + last.leftLineCount == this[i].leftStartLine &&
        last.rightStartLine + last.rightLineCount == this[i].rightStartLine) {
      result[result.size - 1] = mergeFragments(last, this[i])
    } else {
      result.add(this[i])
    }
  }
  return result
}

/**
 * Builds a fresh fragment from start lines, summed counts and the first fragment's type only.
 */
private fun mergeFragments(first: SideBySideDiffFragment, second: SideBySideDiffFragment): SideBySideDiffFragment =
  SideBySideDiffFragment(
    leftStartLine = first.leftStartLine,
    leftLineCount = first.leftLineCount + second.leftLineCount,
    rightStartLine = first.rightStartLine,
    rightLineCount = first.rightLineCount + second.rightLineCount,
    type = first.type
  )
