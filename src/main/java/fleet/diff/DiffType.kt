package fleet.diff

/**
 * The kind of a DiffChange.
 */
enum class DiffType {
  ADDED, DELETED, MODIFIED
}
