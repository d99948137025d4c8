// Stand-in for the code-files model's document positions: offset <-> (line, column) conversion.
package ai.grazie.code.files.model

data class DocumentPosition(val line: Int, val column: Int)

object Documents {
    fun toPosition(offset: Int, text: CharSequence): DocumentPosition? {
        if (offset < 0 || offset > text.length) return null
        var line = 0
        var lineStart = 0
        for (i in 0 until offset) if (text[i] == '\n') { line++; lineStart = i + 1 }
        return DocumentPosition(line, offset - lineStart)
    }

    fun toOffset(position: DocumentPosition, text: CharSequence): Int {
        var lineStart = 0
        repeat(position.line) {
            val newline = text.indexOf('\n', lineStart)
            if (newline < 0) return text.length
            lineStart = newline + 1
        }
        val lineEnd = text.indexOf('\n', lineStart).let { if (it < 0) text.length else it }
        return lineStart + position.column.coerceIn(0, lineEnd - lineStart)
    }
}
