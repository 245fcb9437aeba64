package fleet.diff

/**
 * How a side-by-side fragment differs between its left and right lines.
 */
enum class SideBySideDiffFragmentType {
  UNCHANGED, ADDED, DELETED, MODIFIED
}
