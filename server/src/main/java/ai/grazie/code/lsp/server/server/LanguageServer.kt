/*
 * Assembles a JSON-RPC language server from injected services and exposes them through lsp4j, with
 * each JsonDelegate property adding that service's own requests. Most default services are wrapped
 * with withErrorHandling, and they share one clients instance and CancellableCoroutineManager.
 * connect hands the client to the chat, vcs, code and data services, and to the client service
 * only when the client is an Endpoint. initialize builds one language service per supported
 * language and registers each with the text document and code services. It records which languages
 * back each capability and answers with the assembled ServerCapabilities.
 */
package ai.grazie.code.lsp.server.server

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.CancellationHandler
import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.CodeActionsHandler
import ai.grazie.code.lsp.server.features.CodeEngineCodeActionsHandler
import ai.grazie.code.lsp.server.features.ConnectableChatService
import ai.grazie.code.lsp.server.features.ConnectableCodeService
import ai.grazie.code.lsp.server.features.ConnectableDataService
import ai.grazie.code.lsp.server.features.ConnectableVcsService
import ai.grazie.code.lsp.server.features.EnrichedTextDocumentService
import ai.grazie.code.lsp.server.services.CodeEngineCancellationService
import ai.grazie.code.lsp.server.services.CodeEngineChatService
import ai.grazie.code.lsp.server.services.CodeEngineClientService
import ai.grazie.code.lsp.server.services.CodeEngineCodeService
import ai.grazie.code.lsp.server.services.CodeEngineDataService
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import ai.grazie.code.lsp.server.services.CodeEngineVcsService
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.grazie.code.lsp.server.services.LanguageService
import ai.grazie.code.lsp.server.services.delegate.withErrorHandling
import ai.grazie.model.task.SuspendableTasksService
import org.eclipse.lsp4j.CodeActionOptions
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/**
 * The default services are built from the clients parameter, so a custom clients instance also
 * reaches them. The first three parameters matter only when clients is left at its default. The
 * same codeActionsHandler feeds the default text document service and the advertised code action
 * kinds.
 */
open class LanguageServer(
    jwtTokenProvider: JwtTokenProvider = EnvironmentJwtTokenProvider,
    grazieServerProvider: GrazieServerProvider = StagingGrazieServerProvider,
    tasksService: SuspendableTasksService? = null,
    private val clients: Clients = Clients(jwtTokenProvider, grazieServerProvider, tasksService),
    private val codeActionsHandler: CodeActionsHandler = CodeEngineCodeActionsHandler(),
    @get:JvmName("getEnrichedTextDocumentService")
    val textDocumentService: EnrichedTextDocumentService =
        CodeEngineTextDocumentService(codeActionsHandler).withErrorHandling(),
    @get:JvmName("getCodeEngineWorkspaceService")
    val workspaceService: CodeEngineWorkspaceService = CodeEngineWorkspaceService,
    @get:JsonDelegate
    val vcsService: ConnectableVcsService =
        CodeEngineVcsService(clients, CancellableCoroutineManager).withErrorHandling(),
    @get:JsonDelegate
    val chatService: ConnectableChatService =
        CodeEngineChatService(clients, CancellableCoroutineManager).withErrorHandling(),
    @get:JsonDelegate
    val codeService: ConnectableCodeService =
        CodeEngineCodeService(clients, CancellableCoroutineManager).withErrorHandling(),
    @get:JsonDelegate
    val dataService: ConnectableDataService =
        CodeEngineDataService(clients, CancellableCoroutineManager).withErrorHandling(),
    clientService: CodeEngineClientService = CodeEngineClientService(),
    @get:JsonDelegate
    val cancellationService: CancellationHandler = CodeEngineCancellationService(CancellableCoroutineManager).withErrorHandling(),
) : org.eclipse.lsp4j.services.LanguageServer {
    // Kept under its concrete type so connect can pass it an Endpoint, while the delegate property
    // below publishes it only as a ClientRequester.
    private val codeEngineClientService: CodeEngineClientService = clientService

    @get:JsonDelegate
    val clientService: ClientRequester = codeEngineClientService

    // Stays null until connect runs.
    protected var client: LanguageClient? = null

    // Kotlin properties cannot override the Java getters, so these hand the services on.
    @JsonDelegate
    override fun getTextDocumentService(): EnrichedTextDocumentService = textDocumentService

    override fun getWorkspaceService(): CodeEngineWorkspaceService = workspaceService

    // The chat service also receives this server. A client that is not an Endpoint leaves the
    // client service unconnected, while the other four services are still connected.
    fun connect(client: LanguageClient) {
        this.client = client
        if (client is Endpoint) {
            codeEngineClientService.connect(client)
        }
        chatService.connect(client, this)
        vcsService.connect(client)
        codeService.connect(client)
        dataService.connect(client)
    }

    // A single instance that setDefaultServerCapabilities mutates in place. Subclasses may
    // override it to start from another object.
    protected open val capabilities = ServerCapabilities()

    // Language services are created first so that the jb-language-specific entry can be filled.
    // When workspaceFolders is null, no symbol index is built and the workspace gets an empty
    // list.
    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        val languageSpecificCapabilities = initializeLanguageServices()

        setDefaultServerCapabilities(languageSpecificCapabilities)

        params.workspaceFolders?.forEach {
            textDocumentService.buildSymbolIndex(it)
        }
        workspaceService.setWorkspaceFolders(params.workspaceFolders ?: emptyList())

        return CompletableFuture.completedFuture(InitializeResult(capabilities))
    }

    protected open fun setDefaultServerCapabilities(languageSpecificCapabilities: Map<String, Array<String>>) {
        capabilities.apply {
            // Assigning the map replaces any experimental entries set earlier on this object.
            experimental = mutableMapOf(
                "vcsService" to true,
                "chatService" to true,
                "jb-language-specific" to languageSpecificCapabilities
            )
            definitionProvider = Either.forLeft(true)
            textDocumentSync = Either.forLeft(TextDocumentSyncKind.Incremental)
            codeActionProvider = Either.forRight(CodeActionOptions(codeActionsHandler.capabilities()))
        }
    }

    // Every language is listed under the extra key "allLanguages", and each list keeps the order
    // of supportedLanguages. For example, if A reports [x] and B reports [x, y], the result is x
    // to [A, B], y to [B] and allLanguages to [A, B].
    protected fun initializeLanguageServices(): Map<String, Array<String>> {
        val languageSpecificCapabilities = mutableMapOf<String, MutableList<String>>()
        LanguageService.supportedLanguages.forEach { lang ->
            LanguageService.createService(clients, lang).let { service ->
                val capabilities = service.capabilities() + "allLanguages"
                capabilities.forEach {
                    languageSpecificCapabilities.getOrPut(it) { mutableListOf() }.add(lang.name)
                }

                // Each language gets one service instance, shared by the text document and code
                // services.
                textDocumentService.addLanguageService(lang, service)
                codeService.addLanguageService(lang, service)
            }
        }

        return languageSpecificCapabilities.mapValues { it.value.toTypedArray() }
    }

    // Completes at once with null and releases nothing; exit below is also empty.
    override fun shutdown(): CompletableFuture<Any> {
        return CompletableFuture.completedFuture(null)
    }

    override fun exit() {
    }

}
