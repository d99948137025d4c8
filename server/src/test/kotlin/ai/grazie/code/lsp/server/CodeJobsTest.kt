/*
 * Checks the code requests end to end over a live LSP connection. Each request answers an id at
 * once, and the text then arrives as progress chunks that text() gathers. One harness serves the
 * whole class, so the documents opened in the field initializers are shared by every test. The
 * expected strings show the harness gateway replying with a prefix that names the task and
 * language, followed by the selected code.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.features.CancelParams
import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams
import ai.grazie.code.lsp.server.features.CodeDocumentParams
import ai.grazie.code.lsp.server.features.CodeDocumentResponse
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.UUID

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CodeJobsTest {
    private val h = LspHarness()
    private val kt = h.open("CodeJobsK.kt", "package codejobs\n\n/** Adds one. */\nfun codeJobsInc(x: Int): Int = x + 1\n\nfun codeJobsTwice(x: Int) = x * 2\n")
    private val java = h.open("CodeJobsJ.java", "class CodeJobsJ {\n    int codeJobsOne() { return 1; }\n\n    int codeJobsTwo() { return 2; }\n}\n")
    private val py = h.open("code_jobs_p.py", "import os\n\ndef code_jobs_f(a):\n    return a\n\nclass CodeJobsC:\n    pass\n")

    @AfterAll
    fun close() = h.close()

    private fun range(l1: Int, c1: Int, l2: Int = l1, c2: Int = c1) = Range(Position(l1, c1), Position(l2, c2))

    /** The joined text of a code stream, checked to be closed by exactly one done chunk. */
    private fun text(id: String, harness: LspHarness = h): String {
        val chunks = harness.client.awaitStream(id)
        assertTrue(chunks.all { it.token == "code/messageChunk" })
        assertEquals(1, chunks.count { it.done })
        assertTrue(chunks.last().done)
        return chunks.joinToString("") { it.message }
    }

    @Test
    fun explain() {
        // Positions count from zero, so (3,31)-(3,36) covers exactly "x + 1" in the Kotlin text.
        val id = h.server.code.explain(CodeExplainParams(kt, range(3, 31, 3, 36))).get().id
        assertEquals("Explanation of this Kotlin code: x + 1", text(id))
    }

    @Test
    fun findErrors() {
        val id = h.server.code.findErrors(CodeFindErrorsParams(java, range(1, 4, 1, 35))).get().id
        assertEquals("Errors found in this Java code: int codeJobsOne() { return 1; }", text(id))
    }

    @Test
    fun document() {
        fun doc(uri: String, line: Int, col: Int) = h.server.code.document(CodeDocumentParams(uri, range(line, col))).get()
        val k = doc(kt, 3, 6)!!
        assertEquals(CodeDocumentResponse(k.id, range(2, 0, 2, 16), "codeJobsInc"), k)
        assertEquals("Documentation of this Kotlin code: /** Adds one. */\nfun codeJobsInc(x: Int): Int = x + 1", text(k.id))
        // With no doc comment, the range is empty at the declaration's start, (3,4) after the
        // indent.
        val j = doc(java, 3, 10)!!
        assertEquals(CodeDocumentResponse(j.id, range(3, 4), "codeJobsTwo"), j)
        assertEquals("Documentation of this Java code: int codeJobsTwo() { return 2; }", text(j.id))
        val p = doc(py, 2, 5)!!
        assertEquals(CodeDocumentResponse(p.id, range(3, 4), "code_jobs_f"), p)
        assertEquals("Documentation of this Python code: return a", text(p.id))
        assertNull(doc(kt, 1, 0))
        assertNull(doc(py, 0, 3))
    }

    @Test
    fun convertSnippet() {
        fun convert(source: String, target: String) =
            text(h.server.code.convertSnippet(CodeConvertSnippetParams(source, target, "val a = 1")).get().id)
        assertEquals("Converted from Kotlin to Python: val a = 1", convert("Kotlin", "Python"))
        // Cobol becomes Unknown while lower-case java still becomes Java, so the language match
        // ignores case.
        assertEquals("Converted from Unknown to Java: val a = 1", convert("Cobol", "java"))
    }

    @Test
    fun cancel() {
        val long = (1..60).joinToString(" ") { "codeJobsWord$it" }
        val uri = h.open("CodeJobsLong.kt", long)
        val id = h.server.code.explain(CodeExplainParams(uri, range(0, 0, 0, long.length))).get().id
        // Cancelling only after a first chunk makes sure the job has started.
        waitFor { h.client.chunks.any { it.key == id } }
        assertTrue(h.server.cancellation.cancel(CancelParams(id)).get())
        // Chunks already in flight may still land, so the count is taken after 100 ms and compared
        // again 500 ms later.
        Thread.sleep(100)
        val received = h.client.chunks.count { it.key == id }
        Thread.sleep(500)
        assertEquals(received, h.client.chunks.count { it.key == id })
        assertFalse(h.client.chunks.any { it.key == id && it.done })
        assertFalse(h.server.cancellation.cancel(CancelParams(UUID.randomUUID().toString())).get())
    }

    @Test
    fun failureClosesStream() = LspHarness(gatewayUrl = "http://127.0.0.1:1").use { f ->
        val uri = f.open("CodeJobsFail.kt", "val codeJobsFail = 1")
        val gateway = f.server.code.explain(CodeExplainParams(uri, range(0, 0, 0, 20))).get().id
        // A URI that names no path fails before the steps that the block's own error handling wraps.
        val untitled = f.server.code.findErrors(CodeFindErrorsParams("untitled:CodeJobs-1", range(0, 0, 0, 1))).get().id
        assertTrue(text(gateway, f).contains("refused"))
        assertTrue(text(untitled, f).contains("untitled"))
        Thread.sleep(200)
        // Each failed job sends a single chunk, the done chunk carrying the error, which makes two
        // in all.
        assertEquals(2, f.client.chunks.size)
    }
}
