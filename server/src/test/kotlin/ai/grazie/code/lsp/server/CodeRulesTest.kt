package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.features.DocumentationParams
import ai.grazie.code.lsp.server.features.DocumentationTarget
import ai.grazie.code.lsp.server.features.DocumentationTargetSearchingSupportHandler
import ai.grazie.code.lsp.server.features.SyntaxHandler
import ai.grazie.code.lsp.server.services.JavaSyntaxHandler
import ai.grazie.code.lsp.server.services.KotlinSyntaxHandler
import ai.grazie.code.lsp.server.services.PythonSyntaxHandler
import ai.grazie.text.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CodeRulesTest {
    /** The target for a selection of the given length from the last occurrence of `at` ("" is the end). */
    private fun target(handler: SyntaxHandler, text: String, at: String, length: Int = 0): DocumentationTarget? {
        val start = text.lastIndexOf(at)
        return DocumentationTargetSearchingSupportHandler(handler)
            .findNearestDocumentationTargetForCaret(DocumentationParams(text, TextRange(start, start + length)))
    }

    private fun target(id: String, l1: Int, c1: Int, l2: Int = l1, c2: Int = c1) =
        DocumentationTarget(id, Range(Position(l1, c1), Position(l2, c2)))

    @Test
    fun documentationTargets() {
        val kt = "package p\n\nimport a.b\n/** After imports. */\nfun codeRulesA() = 1\n\nclass CodeRulesC {\n    /* plain */\n    fun codeRulesM() {}\n}\n"
        // The grammar puts this doc comment inside the imports; it is still replaced.
        assertEquals(target("codeRulesA", 3, 0, 3, 21), target(KotlinSyntaxHandler(), kt, "RulesA"))
        // A plain block comment is no documentation: insert before the innermost declaration.
        assertEquals(target("codeRulesM", 8, 4), target(KotlinSyntaxHandler(), kt, "RulesM"))
        val java = "class CodeRulesJ {\n    /** One. */\n    int codeRulesOne() { return 1; }\n}\n"
        assertEquals(target("codeRulesOne", 1, 4, 1, 15), target(JavaSyntaxHandler(), java, "int codeRulesOne", 16))
        assertNull(target(JavaSyntaxHandler(), java, ""))
        val py = "class CodeRulesP:\n    \"\"\"Doc.\"\"\"\n    x = 1\n"
        assertEquals(target("CodeRulesP", 1, 4, 1, 14), target(PythonSyntaxHandler(), py, "RulesP"))
    }
}
