/*
 * Enumerates the sixteen syntax categories a markup range can carry, from KEYWORD through SKIP.
 */
package fleet.diff

enum class SyntaxMarkupType {
  KEYWORD,
  COMMENT,
  NUM_LITERAL,
  STRING_LITERAL,
  DECLARATION,
  PARAMETER_ASSIGNMENT,
  IDENTIFIER,
  IDENTIFIER_TYPE,
  IDENTIFIER_DECLARATION,
  KEY,
  TAG,
  ANNOTATION,
  PREPROCESSOR_ANNOTATION,
  PREPROCESSOR_MESSAGE,
  HIGHLIGHT,
  SKIP
}
