/*
 * Extends the standard LSP text document service with a custom request that clients send as
 * textDocument/isAtCompletablePosition.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.services.LanguageService

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment
import org.eclipse.lsp4j.services.TextDocumentService

@JsonSegment("textDocument")
interface EnrichedTextDocumentService : TextDocumentService {
    /**
     * Checks whether a completion request makes sense at the given position.
     */
    @JsonRequest("isAtCompletablePosition")
    fun isAtCompletablePosition(params: IsAtCompletablePositionParams): CompletableFuture<Boolean>

    /**
     * Neither this method nor addLanguageService carries a JsonRequest annotation, so both are
     * called from server code rather than by clients over JSON-RPC.
     */
    fun buildSymbolIndex(workspaceFolder: WorkspaceFolder)

    fun addLanguageService(language: Language, service: LanguageService)
}
