/*
 * Holds the fragments produced by a three-way line comparison of texts.
 */
package fleet.diff

data class ThreeSideDiff(
  val fragments: List<ThreeSideDiffFragment>
)
