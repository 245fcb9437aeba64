package fleet.diff.example

import andel.text.Text
import fleet.diff.getChanges
import fleet.diff.ijDiff
import java.io.File

/**
 * Diffs two files and prints each fragment with its left and right lines, then its changes with
 * the text they cover.
 */
fun main(args: Array<String>) {
  if (args.size != 2) return println("usage: DiffFiles LEFT_FILE RIGHT_FILE")
  val (left, right) = args.map { Text(File(it).readText()) }
  for (fragment in ijDiff(left, right).fragments) {
    println("${fragment.type} left ${fragment.leftStartLine} until ${fragment.leftStartLine + fragment.leftLineCount}, " +
            "right ${fragment.rightStartLine} until ${fragment.rightStartLine + fragment.rightLineCount}")
    for (change in listOf(fragment).getChanges(left, right)) {
      val old = left.charSequence(change.oldRange.from, change.oldRange.to)
      val new = right.charSequence(change.newRange.from, change.newRange.to)
      println("  ${change.type} ${change.oldRange} -> ${change.newRange}: \"$old\" -> \"$new\"")
    }
  }
}
