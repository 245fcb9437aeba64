/*
 * Describes one region of a three-way diff as a start line and a line count per side, each picked
 * by a side's index.
 */
package fleet.diff

import andel.text.Text
import andel.text.TextRange

data class ThreeSideDiffFragment(val startLines: Triple<Int, Int, Int>, val linesCount: Triple<Int, Int, Int>) {

  /**
   * toList keeps the triple's order, so index 0 selects the first component.
   */
  fun startLine(side: ThreeSideDiffSide): Int = startLines.toList()[side.index]
  fun linesCount(side: ThreeSideDiffSide): Int = linesCount.toList()[side.index]

  fun editRange(side: ThreeSideDiffSide, text: Text, linesOffset: Int = 0): TextRange = editRange(
    startLine(side) + linesOffset, linesCount(side), text)
}
