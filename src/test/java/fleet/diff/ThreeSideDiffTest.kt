/*
 * Checks the three-side diff, whose fragments hold left, base and right start lines and counts,
 * and conflict resolution of two word edits against a base.
 */
package fleet.diff

import andel.text.Text
import andel.text.TextRange
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ThreeSideDiffTest {
  @Test
  fun `three-side diff gives a fragment for each changed block`() {
    val right = Text("a\nb\nc\nd\n")
    // Only right adds "d", so the second fragment starts at 3 with counts (0, 0, 1), and its edit
    // range 6 to 8 includes the separator.
    val diff = buildThreeSideDiff(Text("a\nX\nc\n"), Text("a\nb\nc\n"), right)
    assertEquals(listOf(
      ThreeSideDiffFragment(Triple(1, 1, 1), Triple(1, 1, 1)),
      ThreeSideDiffFragment(Triple(3, 3, 3), Triple(0, 0, 1)),
    ), diff.fragments)
    val added = diff.fragments[1]
    assertEquals(3, added.startLine(ThreeSideDiffSide.RIGHT))
    assertEquals(0, added.linesCount(ThreeSideDiffSide.LEFT))
    assertEquals(TextRange(6, 8), added.editRange(ThreeSideDiffSide.RIGHT, right))
    assertEquals(TextRange(7, 8), added.editRange(ThreeSideDiffSide.RIGHT, right, linesOffset = 1))
    assertTrue(buildThreeSideDiff(Text("a b"), Text("a  b"), Text(" a b"), ignoreWhitespace = true).fragments.isEmpty())
  }

  @Test
  fun `conflict resolves unless the edits collide`() {
    // The shared "TWO" edit counts once; different edits of "two" give null.
    assertEquals("one TWO three FOUR", tryResolveConflict("one TWO three four", "one two three four", "one TWO three FOUR").toString())
    assertNull(tryResolveConflict("one 2 three", "one two three", "one II three"))
  }
}
