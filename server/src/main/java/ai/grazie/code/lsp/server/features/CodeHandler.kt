package ai.grazie.code.lsp.server.features

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment

/**
 * JsonSegment prefixes every request below with "code/". Each answers the id under which its result
 * streams as "code/messageChunk" progress.
 */
@JsonSegment(CODE_PREFIX)
interface CodeHandler {
    @JsonRequest(CODE_EXPLAIN)
    fun explain(params: CodeExplainParams): CompletableFuture<StreamingResponse>

    @JsonRequest(CODE_FIND_ERRORS)
    fun findErrors(params: CodeFindErrorsParams): CompletableFuture<StreamingResponse>

    /**
     * Null when no declaration is at the selection.
     */
    @JsonRequest(CODE_DOCUMENT)
    fun document(params: CodeDocumentParams): CompletableFuture<CodeDocumentResponse?>

    @JsonRequest(CODE_CONVERT_SNIPPET)
    fun convertSnippet(params: CodeConvertSnippetParams): CompletableFuture<StreamingResponse>
}

const val CODE_PREFIX = "code"
const val CODE_EXPLAIN = "explain"
const val CODE_FIND_ERRORS = "findErrors"
const val CODE_DOCUMENT = "document"
const val CODE_CONVERT_SNIPPET = "convertSnippet"

data class StreamingResponse(val id: String)

data class CodeExplainParams(val uri: String, val selectedRange: Range)

data class CodeFindErrorsParams(val uri: String, val selectedRange: Range)

data class CodeDocumentParams(val uri: String, val selectedRange: Range)

/**
 * range is where the documentation goes: empty to insert, or over the existing documentation;
 * name is the documented declaration's identifier.
 */
data class CodeDocumentResponse(val id: String, val range: Range, val name: String?)

data class CodeConvertSnippetParams(val sourceLanguage: String, val targetLanguage: String, val snippet: String)
