/*
 * Supplies an ordered list of TextLine values for consumers to read.
 */
package fleet.diff

interface TextLinesProvider {
  val lines: List<TextLine>
}
