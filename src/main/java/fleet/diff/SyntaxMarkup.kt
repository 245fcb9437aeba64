/*
 * Tags a text range with a syntax category, which may be null.
 */
package fleet.diff

import andel.text.TextRange

data class SyntaxMarkup(val type: SyntaxMarkupType?, val range: TextRange)
