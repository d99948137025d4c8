// Stand-in for the Grazie text library's TextRange.
package ai.grazie.text

data class TextRange(val start: Int, val endExclusive: Int) {
    val endInclusive: Int get() = endExclusive - 1
}
