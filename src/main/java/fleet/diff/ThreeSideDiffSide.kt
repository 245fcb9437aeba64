/*
 * Each side's index picks its component from a fragment's triples.
 */
package fleet.diff

enum class ThreeSideDiffSide(val index: Int) {
  LEFT(0), BASE(1), RIGHT(2)
}
