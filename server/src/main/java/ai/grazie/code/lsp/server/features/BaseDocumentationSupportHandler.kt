/*
 * Builds the documentation request on one language-specific search that subclasses supply.
 * document reads the current text and converts the LSP selection to character offsets. It asks for
 * the nearest target, then starts generation at the target's insert range and answers at once with
 * the request id, the LSP insert range and the target id.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import ai.grazie.text.TextRange

import java.nio.file.Path
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.runBlocking

data class DocumentationParams(val documentText: CharSequence, val selectedRange: TextRange)

abstract class BaseDocumentationSupportHandler : DocumentationSupportHandler {
    abstract fun findNearestDocumentationTargetForCaret(documentationParams: DocumentationParams): DocumentationTarget?

    override fun document(
        params: CodeDocumentParams,
        uuid: String,
        startCodeGeneration: (path: Path, insertRange: TextRange, uuid: String) -> Unit
    ): CompletableFuture<CodeDocumentResponse?> {
        val path = CodeEngineTextDocumentService.resolveAsURItoPath(params.uri)
        // runBlocking holds the request thread until the text is read. A document that is neither
        // open nor on disk throws from charsByPath.
        val text = runBlocking { LSPDocumentProvider.charsByPath(path) }
        val target = findNearestDocumentationTargetForCaret(DocumentationParams(text, params.selectedRange.toCETextRange(text)))
            ?: return CompletableFuture.completedFuture(null)

        startCodeGeneration(path, target.rangeToInsertDoc.toCETextRange(text), uuid)
        return CompletableFuture.completedFuture(CodeDocumentResponse(uuid, target.rangeToInsertDoc, target.id))
    }
}
