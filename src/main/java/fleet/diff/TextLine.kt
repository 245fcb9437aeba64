/*
 * Exposes a single line's content as a string for implementers to supply.
 */
package fleet.diff

interface TextLine {
  val text: String
}
