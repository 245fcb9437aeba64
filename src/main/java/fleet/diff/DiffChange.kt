package fleet.diff

import andel.text.TextRange

/**
 * A change with absolute offsets in the old (left) and new (right) texts.
 */
data class DiffChange(val oldRange: TextRange, val newRange: TextRange, val type: DiffType)
