/*
 * Declares an asynchronous documentation request, where the caller passes an id and a callback
 * that starts generation at a path and range.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.text.TextRange

import java.nio.file.Path
import java.util.concurrent.CompletableFuture

interface DocumentationSupportHandler {
    fun document(params: CodeDocumentParams, uuid: String, startCodeGeneration: (path: Path, insertRange: TextRange, uuid: String) -> Unit): CompletableFuture<CodeDocumentResponse?>
}
