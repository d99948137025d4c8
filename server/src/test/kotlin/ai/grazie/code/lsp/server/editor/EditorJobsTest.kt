/*
 * Drives the language server's document service through one shared LspHarness: it opens documents,
 * applies edits, and checks code actions, completable positions, definitions and the
 * initialize/shutdown exchange. Each test opens files under names no other test uses, in the
 * shared temp workspace, and the helpers block on each returned future.
 */
package ai.grazie.code.lsp.server.editor

import ai.grazie.code.lsp.server.LspHarness
import ai.grazie.code.lsp.server.features.IsAtCompletablePositionParams
import org.eclipse.lsp4j.*
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.nio.file.Files

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EditorJobsTest {
    /**
     * EditorJobsDisk.kt is written here and never opened, so the definition test can find a
     * declaration that exists only on disk.
     */
    private val workspace = Files.createTempDirectory("editorJobs").also {
        Files.writeString(it.resolve("EditorJobsDisk.kt"), "package d\n\nfun editorJobsDiskFun() {}\n")
    }
    private val h = LspHarness(workspace = workspace)
    private val docs = h.server.textDocumentService

    @AfterAll
    fun close() = h.close()

    private fun completable(uri: String, line: Int, col: Int) =
        docs.isAtCompletablePosition(IsAtCompletablePositionParams(uri, Position(line, col))).get()

    /**
     * Each result is read as the CodeAction side of the Either and formatted as title -> command
     * id, so whole action lists compare as strings.
     */
    private fun actions(uri: String, line: Int, col: Int) = docs.codeAction(
        CodeActionParams(TextDocumentIdentifier(uri), Range(Position(line, col), Position(line, col)), CodeActionContext(listOf()))
    ).get().map { "${it.right.title} -> ${it.right.command.command}" }

    private fun action(name: String) = listOf("AI Assistant: Generate documentation for '$name' -> jetbrains.ai.documentCode")

    /**
     * A separate harness is used so that its shutdown leaves the shared one running for the other
     * tests.
     */
    @Test
    fun initializeAnswersCapabilitiesAndShutdownAnswers() = LspHarness().use { other ->
        val caps = other.server.initialize(InitializeParams()).get().capabilities
        // The language-specific features arrive as Gson JSON under the experimental capabilities,
        // each key holding an array of language names, and are compared as sets so their order
        // doesn't matter.
        val languageSpecific = (caps.experimental as com.google.gson.JsonObject)["jb-language-specific"].asJsonObject
        val all = setOf("Kotlin", "Java", "Python")
        assertEquals(
            mapOf("documentation" to all, "definition" to all, "allLanguages" to all),
            languageSpecific.entrySet().associate { (k, v) -> k to v.asJsonArray.map { it.asString }.toSet() },
        )
        assertTrue("refactor.rewrite" in caps.codeActionProvider.right.codeActionKinds)
        assertNull(other.server.shutdown().get())
    }

    @Test
    fun openChangeAndCloseKeepTheText() {
        val uri = h.open("EditorJobsEdit.kt", "fun one() {}")
        // The two edits apply in order: replacing "one" (columns 4 to 7) with 15 letters turns the
        // 12-character line into 24 characters, so (0,24) is the new end of line and the second
        // edit appends a line there.
        docs.didChange(DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri, 2), listOf(
            TextDocumentContentChangeEvent(Range(Position(0, 4), Position(0, 7)), "editorJobsAlpha"),
            TextDocumentContentChangeEvent(Range(Position(0, 24), Position(0, 24)), "\nfun editorJobsBeta(b: Int) {}"),
        )))
        assertEquals(action("editorJobsAlpha"), actions(uri, 0, 6))
        assertEquals(action("editorJobsBeta"), actions(uri, 1, 6))
        assertEquals(listOf(true, false), listOf(completable(uri, 1, 28), completable(uri, 1, 27)))
        docs.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri)))
        assertFalse(completable(uri, 1, 28))
    }

    @Test
    fun codeActionOffersDocumentationOnDeclarationNamesOnly() {
        val kt = h.open("EditorJobsAct.kt", "class EditorJobsK {\n    fun kDoc() {\n        val x = 1\n    }\n\n}\nfun kOther() {}\n")
        val java = h.open("EditorJobsAct.java", "class EditorJobsJ {\n    void jFirst() {}\n    int jDoc(int a) { return a; }\n}\n")
        val py = h.open("editor_jobs_act.py", "def py_first():\n    pass\n\ndef py_doc(a):\n    return a\n")
        // Each position falls inside a declared name, e.g. column 10 within kDoc, which spans
        // columns 8 to 11.
        assertEquals(action("kDoc"), actions(kt, 1, 10))
        assertEquals(action("EditorJobsK"), actions(kt, 0, 6))
        assertEquals(action("jDoc"), actions(java, 2, 9))
        assertEquals(action("py_doc"), actions(py, 3, 7))
        // No actions are expected on blank lines or inside bodies: the local x at kt 2:12, return
        // at java 2:25 and a at py 4:11.
        for ((uri, line, col) in listOf(Triple(kt, 4, 0), Triple(kt, 2, 12), Triple(java, 2, 25), Triple(py, 2, 0), Triple(py, 4, 11)))
            assertEquals(listOf<String>(), actions(uri, line, col), "at $line:$col")
    }

    @Test
    fun isAtCompletablePositionLooksAtTheRestOfTheLine() {
        val uri = h.open("EditorJobsComp.kt", "call(arg)\n  s = \"a\"];  \n")
        val positions = listOf(0 to 0, 0 to 4, 0 to 8, 1 to 7, 1 to 8, 1 to 13, 2 to 0)
        // The expected values are true where the rest of the line is empty or holds only closers
        // such as ), "]; or }, and false where it still holds a letter or an opening bracket, as
        // at 0:4 before "(arg)".
        assertEquals(listOf(false, false, true, false, true, true, true), positions.map { (l, c) -> completable(uri, l, c) })
        assertFalse(completable(workspace.resolve("EditorJobsNone.kt").toUri().toString(), 0, 0))
    }

    @Test
    fun definitionFindsDeclarationsOnDiskAndInOpenDocuments() {
        h.open("EditorJobsOpen.kt", "class EditorJobsOpenCls\n")
        val uri = h.open("EditorJobsUse.kt", "fun main() {\n    editorJobsDiskFun(); EditorJobsOpenCls()\n}\n")
        fun definition(col: Int) = docs.definition(DefinitionParams(TextDocumentIdentifier(uri), Position(1, col))).get().left
        fun location(name: String, line: Int, start: Int, end: Int) =
            listOf(Location(workspace.resolve(name).toUri().toString(), Range(Position(line, start), Position(line, end))))
        assertEquals(location("EditorJobsDisk.kt", 2, 4, 21), definition(8))
        assertEquals(location("EditorJobsOpen.kt", 0, 6, 23), definition(30))
    }
}
