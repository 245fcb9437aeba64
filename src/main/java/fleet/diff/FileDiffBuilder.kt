package fleet.diff

import andel.text.TextRange

object FileDiffBuilder {
  /**
   * A word-level difference: the old (left) range paired with the new (right) range.
   */
  data class InlineDiffFragment(val oldRange: TextRange, val newRange: TextRange)
}
