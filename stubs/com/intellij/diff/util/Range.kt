// Stand-in for the comparison engine's range types, which can't be had here: only what this
// library reads.
package com.intellij.diff.util

/**
 * Line range [start1, end1) of the first side matched with [start2, end2) of the second.
 */
data class Range(val start1: Int, val end1: Int, val start2: Int, val end2: Int)

/**
 * Line ranges matched on three sides, the second being the base.
 */
data class MergeRange(val start1: Int, val end1: Int,
                      val start2: Int, val end2: Int,
                      val start3: Int, val end3: Int)
