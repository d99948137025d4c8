/*
 * Checks the per-language syntax handlers on small sources: which declarations a text range finds,
 * with their documentation nodes and default documentation offsets. It also checks the conversion
 * between LSP line/column ranges and offset ranges in both directions.
 */
package ai.grazie.code.lsp.server.editor

import ai.grazie.code.lsp.server.features.SyntaxHandler
import ai.grazie.code.lsp.server.features.toCETextRange
import ai.grazie.code.lsp.server.features.toLspRange
import ai.grazie.code.lsp.server.services.JavaSyntaxHandler
import ai.grazie.code.lsp.server.services.KotlinSyntaxHandler
import ai.grazie.code.lsp.server.services.PythonSyntaxHandler
import ai.grazie.text.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EditorSyntaxRulesTest {
    /** name:documentation:default documentation offset of each declaration the range finds. */
    private fun SyntaxHandler.find(text: String, from: String, to: String = from): List<String> {
        // The range runs from the first occurrence of from to one past the first character of to.
        // With a single marker it is empty at from, e.g. find(text, "irst") is an empty range
        // inside the name "first".
        val range = TextRange(text.indexOf(from), text.indexOf(to) + if (to == from) 0 else 1)
        return parse(text).findDeclarationsInRange(range).map {
            "${it.getIdentifierNode()?.text}:${it.findDocumentationNodes().joinToString { d -> d.text }}:${it.getDefaultDocumentationOffset()}"
        }.toList()
    }

    @Test
    fun kotlinDeclarationLookups() = with(KotlinSyntaxHandler()) {
        val text = "package p\nimport x.y\n/** Top */\nfun first() {}\n\nclass Second {\n    /** In */\n    fun inner() = 1\n}\n"
        // In Kotlin the default offset is where the declaration's own keyword starts, after any
        // doc comment, both for first with one and for Second without.
        val first = "first:/** Top */:${text.indexOf("fun first")}"
        val second = "Second::${text.indexOf("class")}"
        assertEquals(listOf(first), find(text, "irst"))
        // A range inside inner's body finds inner alone, not the class Second around it; a range
        // in the import line finds nothing.
        assertEquals(listOf("inner:/** In */:${text.indexOf("fun inner")}"), find(text, "= 1"))
        assertEquals(listOf(first, second), find(text, "irst", "Second"))
        assertEquals(listOf<String>(), find(text, "x.y"))
    }

    @Test
    fun javaDeclarationLookups() = with(JavaSyntaxHandler()) {
        val text = "class J {\n    /** Doc */\n    void a() {}\n    int b() { return 1; }\n}\n"
        val a = "a:/** Doc */:${text.indexOf("void")}"
        val b = "b::${text.indexOf("int")}"
        assertEquals(listOf(b), find(text, "b("))
        assertEquals(listOf(a, b), find(text, "a(", "return"))
    }

    @Test
    fun pythonDeclarationLookups() = with(PythonSyntaxHandler()) {
        val text = "def f():\n    \"\"\"Doc\"\"\"\n    return 1\n\ndef g():\n    pass\n"
        // In Python the default offset lies inside the body: at the docstring for f and at the
        // first statement, pass, for g.
        val f = "f:\"\"\"Doc\"\"\":${text.indexOf("\"\"\"")}"
        val g = "g::${text.indexOf("pass")}"
        assertEquals(listOf(g), find(text, "g("))
        assertEquals(listOf(f, g), find(text, "return", "pass"))
    }

    @Test
    fun rangeConversionsRoundTrip() {
        val text = "ab\ncd\n"
        fun range(l1: Int, c1: Int, l2: Int, c2: Int) = Range(Position(l1, c1), Position(l2, c2))
        val cases = mapOf(range(0, 2, 1, 2) to TextRange(2, 5), range(1, 0, 2, 0) to TextRange(3, 6), range(2, 0, 2, 0) to TextRange(6, 6))
        cases.forEach { (lsp, ce) ->
            assertEquals(ce, lsp.toCETextRange(text))
            assertEquals(lsp, ce.toLspRange(text))
        }
    }
}
