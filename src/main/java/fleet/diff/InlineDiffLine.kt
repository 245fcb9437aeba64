package fleet.diff

/**
 * A line of an InlineDiff.
 */
data class InlineDiffLine(override val text: String) : TextLine
