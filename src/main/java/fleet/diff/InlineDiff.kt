/*
 * Carries inline diff lines, exposed via TextLinesProvider, plus an optional line-ending
 * difference and branch names.
 */
package fleet.diff

data class InlineDiff(override val lines: List<InlineDiffLine>,
                      val hasFilteredFragments: Boolean = false,
                      val lineEndingDiff: LineEndingDiff? = null,
                      val sourceBranch: String? = null,
                      val targetBranch: String? = null) : TextLinesProvider
