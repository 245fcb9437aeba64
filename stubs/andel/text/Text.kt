// Stand-in for the andel.text text model, which can't be had here: only the members this library
// calls, over a plain String.
package andel.text

/**
 * A text split into lines at '\n': n separators give n + 1 lines, the last one without separator.
 */
class Text(private val string: String) {
  private val lines: TextLines = run {
    var from = 0L
    string.split('\n').map { line ->
      val to = from + line.length
      TextLine(line, from, to, minOf(to + 1, string.length.toLong())).also { from = to + 1 }
    }
  }

  fun lines(): TextLines = lines
  fun line(i: Int): TextLine = lines[i]
  fun linesCount(): Int = lines.size
  fun charsCount(): Long = string.length.toLong()
  fun charSequence(from: Long, to: Long): CharSequence = string.subSequence(from.toInt(), to.toInt())
}

/**
 * A line's offsets in its text; toString() is its text without the separator.
 */
class TextLine(private val text: String,
               val fromChar: Long,
               val toCharExcludingSeparator: Long,
               val toCharIncludingSeparator: Long) {
  override fun toString(): String = text
}

typealias TextLines = List<TextLine>

/**
 * The half-open char range [from, to).
 */
data class TextRange(val from: Long, val to: Long) {
  fun isEmpty(): Boolean = from == to
  fun shift(delta: Long): TextRange = TextRange(from + delta, to + delta)
}

fun shift(range: TextRange, delta: Long): TextRange = range.shift(delta)
