/*
 * Checks the two-way diff on small texts: the fragments ijDiff finds, their absolute changes,
 * pairing with a current text, hover lookup by right line, edit and paint offsets, and merging.
 * Expected values come from the texts' line offsets.
 */
package fleet.diff

import andel.text.Text
import andel.text.TextRange
import fleet.diff.FileDiffBuilder.InlineDiffFragment
import fleet.diff.SideBySideDiffFragmentType.ADDED
import fleet.diff.SideBySideDiffFragmentType.DELETED
import fleet.diff.SideBySideDiffFragmentType.MODIFIED
import fleet.diff.SideBySideDiffFragmentType.UNCHANGED
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SideBySideDiffTest {
  /**
   * Left lines start at 0, 2, 6, 8, 17 and 19, right lines at 0, 2, 4, 13, 15 and 19.
   */
  private val left = Text("a\ndel\nb\nold word\nc\n")
  private val right = Text("a\nb\nnew word\nc\nadd\n")

  @Test
  fun `two-way diff gives deleted, modified and added fragments`() {
    // Deleted and added ranges include the separator, as (2, 6) for "del\n"; the modified line's
    // word ranges (0, 3) are line-relative and become (8, 11) left and (4, 7) right.
    assertEquals(listOf(
      SideBySideDiffFragment(1, 1, 1, 0, DELETED, listOf(InlineDiffFragment(TextRange(0, 4), TextRange(0, 0))),
                             emptyList(), listOf(TextRange(2, 6))),
      SideBySideDiffFragment(3, 1, 2, 1, MODIFIED, listOf(InlineDiffFragment(TextRange(0, 3), TextRange(0, 3))),
                             listOf(TextRange(4, 7)), listOf(TextRange(8, 11))),
      SideBySideDiffFragment(5, 0, 4, 1, ADDED, listOf(InlineDiffFragment(TextRange(0, 0), TextRange(0, 4))),
                             listOf(TextRange(15, 19)), emptyList()),
    ), ijDiff(left, right).fragments)
    // "foo baz" is expected as right offsets 2 to 10 added before the unchanged "foo bar", not as
    // a change of it.
    assertEquals(listOf(TextRange(2, 10)), ijDiff(Text("a\nfoo bar"), Text("a\nfoo baz\nfoo bar")).fragments.single().addedRanges)
  }

  @Test
  fun `whitespace-only change is no change when ignored`() {
    assertEquals(listOf(MODIFIED), ijDiff(Text("a\nb c\n"), Text("a\nb  c\n")).fragments.map { it.type })
    assertTrue(ijDiff(Text("a\nb c\n"), Text("a\nb  c\n"), ignoreWhitespace = true).fragments.isEmpty())
  }

  @Test
  fun `three-way diff pairs each version with current`() {
    val current = Text("a\nb\nc\nd\n")
    // Current is the right side of both pairs, since (2, 3) and (6, 7) are "b" and "d" in it. Each
    // pair also lists an unchanged fragment where the other version changes.
    val (first, second) = ij3WayDiff(current, Text("a\nBB\nc\nd\n"), Text("a\nb\nc\nD\n"))
    assertEquals(listOf(MODIFIED, UNCHANGED), first.fragments.map { it.type })
    assertEquals(listOf(TextRange(2, 3)), first.fragments[0].addedRanges)
    assertEquals(listOf(UNCHANGED, MODIFIED), second!!.fragments.map { it.type })
    assertEquals(listOf(TextRange(6, 7)), second.fragments[1].addedRanges)
    assertNull(ij3WayDiff(current, Text("a\nBB\nc\nd\n"), null).second)
  }

  @Test
  fun `changes have absolute offsets`() {
    // A deletion gets an empty new range where the line would sit, (2, 2), and the addition an
    // empty old range at the left end, (19, 19).
    assertEquals(listOf(
      DiffChange(TextRange(2, 6), TextRange(2, 2), DiffType.DELETED),
      DiffChange(TextRange(8, 11), TextRange(4, 7), DiffType.MODIFIED),
      DiffChange(TextRange(19, 19), TextRange(15, 19), DiffType.ADDED),
    ), ijDiff(left, right).fragments.getChanges(left, right))
  }

  @Test
  fun `word changes inside a modified line take their own type`() {
    val old = Text("x\na b c\n")
    val new = Text("x\na c d\n")
    // "b " removed and " d" added are typed DELETED and ADDED by which side is empty.
    assertEquals(listOf(
      DiffChange(TextRange(4, 6), TextRange(4, 4), DiffType.DELETED),
      DiffChange(TextRange(7, 7), TextRange(5, 7), DiffType.ADDED),
    ), ijDiff(old, new).fragments.getChanges(old, new))
    // A MODIFIED fragment without wordDiff must throw.
    assertFailsWith<IllegalArgumentException> {
      listOf(SideBySideDiffFragment(1, 1, 1, 1, MODIFIED)).getChanges(old, new)
    }
    assertTrue(listOf(SideBySideDiffFragment(1, 1, 1, 1, UNCHANGED)).getChanges(old, new).isEmpty())
  }

  @Test
  fun `hovered line gives its fragment`() {
    val diff = ijDiff(left, right)
    assertEquals(listOf(diff.fragments[1]), diff.hoveredFragments(2))
    assertNull(diff.hoveredFragments(3))
  }

  @Test
  fun `connected fragments form one hovered block`() {
    val diff = SideBySideDiff(listOf(
      SideBySideDiffFragment(2, 3, 2, 3, MODIFIED),
      SideBySideDiffFragment(5, 0, 5, 2, ADDED),
      SideBySideDiffFragment(9, 1, 10, 1, MODIFIED),
      SideBySideDiffFragment(11, 2, 12, 0, DELETED),
    ))
    assertEquals(0..1, diff.hoveredFragmentsRange(3))
    assertEquals(0..1, diff.hoveredFragmentsRange(6))
    assertEquals(diff.fragments.subList(2, 3), diff.hoveredFragments(10))
    assertEquals(diff.fragments.subList(3, 4), diff.hoveredFragments(12))
    assertNull(diff.hoveredFragmentsRange(8))
    // Expects the index of the fragment holding the line, else the next one, else the list size.
    assertEquals(1, diff.fragments.findDiffFragmentByRightLine(6))
    assertEquals(2, diff.fragments.findDiffFragmentByRightLine(8))
    assertEquals(4, diff.fragments.findDiffFragmentByRightLine(20))
  }

  @Test
  fun `edit and paint ranges`() {
    val text = Text("a\nbb\ncc")
    // Edit ranges include the separator. The last line has none, so its range starts at the
    // previous separator, 4.
    assertEquals(TextRange(2, 5), editRange(1, 1, text))
    assertEquals(TextRange(4, 7), editRange(2, 1, text))
    assertEquals(TextRange(4, 7), editRange(2, 2, text))
    assertEquals(TextRange(2, 2), editRange(1, 0, text))
    // Paint ranges leave out the separator; empty ones are expected at the previous line's start,
    // or 0.
    assertEquals(TextRange(2, 4), paintRange(1, 1, text))
    assertEquals(TextRange(5, 7), paintRange(2, 2, text))
    assertEquals(TextRange(2, 2), paintRange(2, 0, text))
    assertEquals(TextRange(0, 0), paintRange(0, 0, text))

    val fragments = listOf(SideBySideDiffFragment(0, 1, 0, 2, MODIFIED), SideBySideDiffFragment(1, 1, 2, 0, DELETED))
    assertEquals(TextRange(0, 5), fragments.leftEditRange(text))
    assertEquals(TextRange(0, 4), fragments.rightPaintRange(text))
    assertEquals(TextRange(5, 5), fragments[1].rightEditRange(text))
    assertEquals(TextRange(2, 4), fragments[1].leftPaintRange(text))
    assertEquals(listOf(2, 2, 1, 2, 2, 1), with(fragments) {
      listOf(leftLineCount, leftEndLineIncluding, leftEndLineExcluding, rightLineCount, rightEndLineIncluding, rightEndLineExcluding)
    })
    // Mixing MODIFIED and DELETED gives MODIFIED.
    assertEquals(MODIFIED, fragments.type)
    assertEquals(DELETED, fragments.subList(1, 2).type)
  }

  @Test
  fun `touching fragments of one type merge`() {
    assertEquals(listOf(
      SideBySideDiffFragment(0, 2, 0, 2, MODIFIED),
      SideBySideDiffFragment(2, 0, 2, 2, ADDED),
      SideBySideDiffFragment(5, 0, 7, 1, ADDED),
    ), listOf(
      SideBySideDiffFragment(0, 1, 0, 1, MODIFIED),
      SideBySideDiffFragment(1, 1, 1, 1, MODIFIED),
      SideBySideDiffFragment(2, 0, 2, 1, ADDED),
      SideBySideDiffFragment(2, 0, 3, 1, ADDED),
      SideBySideDiffFragment(5, 0, 7, 1, ADDED),
    ).mergeConsecutiveFragments())
  }
}
