/*
 * Serves the code requests against the gateway's code client. explain, findErrors and
 * convertSnippet share stream: it checks for a client, makes a fresh UUID, builds the work,
 * launches it under that UUID and returns at once. document instead resolves the document's
 * language, picks that language's documentation handler and lets it start generation. Handlers
 * come only from addLanguageService. connect must run before any request, because streaming work
 * reads the lateinit client.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.features.code.CodeConvertSnippetFeature
import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.features.code.FleetGenerateDocumentationFeature
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams
import ai.grazie.code.lsp.server.features.CodeDocumentParams
import ai.grazie.code.lsp.server.features.CodeDocumentResponse
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.features.ConnectableCodeService
import ai.grazie.code.lsp.server.features.DocumentationSupportHandler
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.StreamingResponse
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import ai.grazie.utils.mpp.LoggerFactory

import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.services.LanguageClient

/**
 * Each request answers its id at once; the result then streams under that id as "code/messageChunk"
 * progress, and the stream can be cancelled by the id.
 */
class CodeEngineCodeService(
    private val clients: Clients,
    private val coroutineManager: CancellableCoroutineManager,
) : ConnectableCodeService {
    /**
     * Reading this before connect throws UninitializedPropertyAccessException.
     */
    internal lateinit var client: LanguageClient

    /**
     * The progress token of every chunk that this service's streams send.
     */
    internal val streamingMethod = "code/messageChunk"

    /**
     * Filled only by addLanguageService. A later registration for the same language replaces the
     * handler.
     */
    private val documentationHandlers = ConcurrentHashMap<Language, DocumentationSupportHandler>()

    companion object {
        internal val logger = LoggerFactory.create(CodeEngineCodeService::class.qualifiedName!!)
    }

    override fun connect(client: LanguageClient) {
        this.client = client
    }

    override fun addLanguageService(language: Language, service: LanguageService) {
        // A service without a documentation handler leaves the map unchanged, so document answers
        // null for that language.
        service.getDocumentationSupportHandler()?.let { documentationHandlers[language] = it }
    }

    /**
     * The lambda returns the ExplainTimedBlock object, which stream launches as the work.
     */
    override fun explain(params: CodeExplainParams): CompletableFuture<StreamingResponse> =
        stream { uuid, codeClient ->
            ExplainTimedBlock(params, this, uuid, CodeExplainFeature<Path, Path>(codeClient, JVMLanguageProvider, LSPDocumentProvider))
        }

    override fun findErrors(params: CodeFindErrorsParams): CompletableFuture<StreamingResponse> =
        stream { uuid, codeClient ->
            FindErrorsTimedBlock(params, this, uuid, CodeFindErrorsFeature<Path, Path>(codeClient, JVMLanguageProvider, LSPDocumentProvider))
        }

    override fun convertSnippet(params: CodeConvertSnippetParams): CompletableFuture<StreamingResponse> =
        stream { uuid, codeClient ->
            val handler = ConvertSnippetHandler(this, uuid, CodeConvertSnippetFeature(codeClient), params)
            // Wraps the handler call in a new lambda so it has the suspend work type stream
            // expects. The handler itself is built before launch.
            return@stream { handler() }
        }

    /**
     * Null when the document's language has no documentation support or no declaration is at the
     * selection.
     */
    override fun document(params: CodeDocumentParams): CompletableFuture<CodeDocumentResponse?> {
        // runBlocking holds the request thread while the language is resolved. A language with no
        // registered handler gives null.
        val handler = documentationHandlers[runBlocking { DocumentLanguage(params)() }]
            ?: return CompletableFuture.completedFuture(null)
        // The language check comes before the client check, so an unsupported language answers
        // null even when no client is available.
        val codeClient = clients.codeClient.get() ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))
        val feature = FleetGenerateDocumentationFeature<Path, Path>(codeClient, JVMLanguageProvider, LSPDocumentProvider)

        // The random id passed here comes back as the callback's uuid. The launch parses it, so it
        // must stay a UUID string.
        return handler.document(params, UUID.randomUUID().toString()) { path, insertRange, uuid ->
            coroutineManager.launchCancellable(UUID.fromString(uuid)) {
                // this@CodeEngineCodeService names the service, because inside the launched block
                // this is the CoroutineScope.
                DocumentTimed(this@CodeEngineCodeService, uuid, feature, path, insertRange, uuid)()
            }
        }
    }

    /**
     * Drops the whitespace that a generated stream starts with, however many chunks it spans.
     */
    internal fun trimStartingIndent(flow: Flow<String>): Flow<String> = flow {
        // Flips once and stays true. After the first non-empty trimmed chunk, chunks pass
        // unchanged. For example, "  ", "\n fun", " x" emit "fun" and " x".
        var started = false
        flow.collect { chunk ->
            val text = if (started) chunk else chunk.trimStart()
            // A chunk that is empty after trimming is dropped, and the next chunk is trimmed as
            // well.
            if (text.isNotEmpty()) {
                started = true
                emit(text)
            }
        }
    }

    /**
     * The block runs here on the request thread, so anything it throws propagates out of the
     * request. Only the work it returns runs in the coroutine.
     */
    private fun stream(
        block: (uuid: String, codeClient: SuspendableAPIGatewayClient) -> suspend CoroutineScope.() -> Unit
    ): CompletableFuture<StreamingResponse> {
        // With no code client nothing is launched, and the future fails with "Unauthorized".
        val codeClient = clients.codeClient.get() ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))
        val uuid = UUID.randomUUID()
        val work = block(uuid.toString(), codeClient)
        // A failure that escapes the block's own handling (such as an unresolvable URI) still closes the stream.
        coroutineManager.launchCancellable(uuid) { withStreamingErrorHandling(client, uuid.toString(), streamingMethod) { work() } }
        // The future is already complete; it never waits for the streamed work.
        return CompletableFuture.completedFuture(StreamingResponse(uuid.toString()))
    }
}
