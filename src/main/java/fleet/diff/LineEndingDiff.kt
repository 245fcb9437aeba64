package fleet.diff

/**
 * Marks that the line endings of the compared texts differ.
 */
class LineEndingDiff
