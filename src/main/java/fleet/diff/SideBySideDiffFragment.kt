package fleet.diff

import andel.text.TextRange

/**
 * One changed block of a two-way diff. wordDiff ranges are relative to each side's first line;
 * addedRanges and deletedRanges are absolute offsets in the right and left texts.
 */
data class SideBySideDiffFragment(
  val leftStartLine: Int,
  val leftLineCount: Int,
  val rightStartLine: Int,
  val rightLineCount: Int,
  val type: SideBySideDiffFragmentType,
  val wordDiff: List<FileDiffBuilder.InlineDiffFragment>? = null,
  val addedRanges: List<TextRange>? = null,
  val deletedRanges: List<TextRange>? = null,
)
