/*
 * Runs a real LanguageServer and a TestClient in one JVM, joined by two pairs of piped streams so
 * that every call passes through lsp4j's JSON-RPC encoding. TestServer declares the parts of the
 * server a test calls. TestClient records what the server pushes, and waitFor polls until a
 * condition holds. Tests open documents through LspHarness.open and read the client's lists. close
 * stops the local gateway.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.features.CancellationHandler
import ai.grazie.code.lsp.server.features.ChatHandler
import ai.grazie.code.lsp.server.features.CodeHandler
import ai.grazie.code.lsp.server.features.EnrichedTextDocumentService
import ai.grazie.code.lsp.server.server.GrazieServerProvider
import ai.grazie.code.lsp.server.server.JwtTokenProvider
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.gateway.standin.startGatewayStandIn
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.fail

/** The server's requests as a client sees them. */
interface TestServer {
    @JsonRequest
    fun initialize(params: InitializeParams): CompletableFuture<InitializeResult>

    @JsonRequest
    fun shutdown(): CompletableFuture<Any>

    @get:JsonDelegate
    val textDocumentService: EnrichedTextDocumentService

    @get:JsonDelegate
    val chat: ChatHandler

    @get:JsonDelegate
    val code: CodeHandler

    @get:JsonDelegate
    val cancellation: CancellationHandler
}

/** A chunk of a stream as the client received it. */
data class Chunk(val token: String, val key: String, val message: String, val done: Boolean)

/**
 * CopyOnWriteArrayList, because lsp4j's reader thread appends while the test thread iterates.
 */
class TestClient(private val currentCode: String) : LanguageClient {
    val chunks = CopyOnWriteArrayList<Chunk>()
    val functionResults = CopyOnWriteArrayList<JsonObject>()
    val titles = CopyOnWriteArrayList<JsonObject>()

    override fun notifyProgress(params: ProgressParams) {
        // The progress value is an Either; whichever side is set is turned into a JSON object so
        // that its fields can be read by name.
        val value = Gson().toJsonTree(if (params.value.isLeft) params.value.left else params.value.right).asJsonObject
        // Function-call reports go to functionResults; any other token is read as a stream chunk,
        // and an exception is thrown if key, message or done is missing.
        when (val token = params.token.left) {
            "chat/LLMFunctionNotification" -> functionResults.add(value)
            else -> chunks.add(Chunk(token, value["key"].asString, value["message"].asString, value["done"].asBoolean))
        }
    }

    /**
     * Always answers the currentCode the harness was built with, which makes get_current_code
     * results fixed.
     */
    @JsonRequest("client/currentCode")
    fun currentCode(): CompletableFuture<String> = CompletableFuture.completedFuture(currentCode)

    @JsonNotification("chat/changeTitleNotification")
    fun changeTitle(params: JsonObject) {
        titles.add(params)
    }

    /** The chunks of the stream under the key once its done chunk has come. */
    fun awaitStream(key: String): List<Chunk> {
        // Waiting for the done chunk first means the filtered list is the complete stream for that
        // key.
        waitFor { chunks.any { it.key == key && it.done } }
        return chunks.filter { it.key == key }
    }

    override fun telemetryEvent(`object`: Any?) {}
    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams?) {}
    override fun showMessage(messageParams: MessageParams?) {}
    override fun showMessageRequest(requestParams: ShowMessageRequestParams?): CompletableFuture<MessageActionItem> =
        CompletableFuture.completedFuture(null)
    override fun logMessage(message: MessageParams?) {}
}

/**
 * Polls every 20 ms and fails the test once the deadline passes; the default 10 s allows about 500
 * polls.
 */
fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail<Unit>("Condition not met within $seconds s")
        Thread.sleep(20)
    }
}

/**
 * A LanguageServer joined to a TestClient over lsp4j's launchers, initialized on a workspace folder
 * of its own; its gateway is the stand-in on loopback unless another URL is given.
 */
class LspHarness(
    token: String? = "test-token",
    gatewayUrl: String? = null,
    val workspace: Path = Files.createTempDirectory("workspace"),
    currentCode: String = "val current = 1",
) : AutoCloseable {
    /**
     * Port 0 lets the OS pick a free port, which is read back in init; when gatewayUrl is given,
     * no gateway starts.
     */
    private val gateway = if (gatewayUrl == null) startGatewayStandIn(0) else null
    val client = TestClient(currentCode)
    val server: TestServer

    init {
        // gateway is non-null exactly when gatewayUrl is null, so the !! cannot fail here.
        val url = gatewayUrl ?: "http://127.0.0.1:${gateway!!.address.port}"
        val languageServer = LanguageServer(
            jwtTokenProvider = object : JwtTokenProvider {
                // A null token leaves the server without credentials, which ChatJobsTest expects
                // to end in Unauthorized.
                override fun getToken(): String? = token
                override fun invalidate() {}
            },
            grazieServerProvider = object : GrazieServerProvider {
                override fun getServerUrl(): String = url
            },
        )
        val clientOut = PipedOutputStream()
        // Each input is tied to the opposite side's output with a 64 KiB buffer: clientOut feeds
        // serverIn and serverOut feeds clientIn.
        val serverIn = PipedInputStream(clientOut, 1 shl 16)
        val serverOut = PipedOutputStream()
        val clientIn = PipedInputStream(serverOut, 1 shl 16)
        val serverLauncher = LSPLauncher.createServerLauncher(languageServer, serverIn, serverOut)
        // The server is connected to its client proxy before listening starts, so it holds the
        // proxy by the time any message is read.
        languageServer.connect(serverLauncher.remoteProxy)
        serverLauncher.startListening()
        val clientLauncher = Launcher.createLauncher<TestServer>(client, TestServer::class.java, clientIn, clientOut)
        clientLauncher.startListening()
        server = clientLauncher.remoteProxy
        // get blocks until initialize answers, so each test starts on an initialized server that
        // has this workspace folder.
        server.initialize(InitializeParams().apply {
            workspaceFolders = listOf(WorkspaceFolder(workspace.toUri().toString(), "workspace"))
        }).get()
    }

    /** Opens a new document in the workspace (not written to disk) and answers its URI. */
    fun open(name: String, text: String): String {
        val uri = workspace.resolve(name).toUri().toString()
        // The language id is the file extension, so CodeJobsJ.java gives java.
        val language = name.substringAfterLast('.')
        // didOpen is a notification, so this returns without waiting for the server to handle it.
        server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, language, 1, text)))
        return uri
    }

    override fun close() {
        // Nothing is stopped when a gatewayUrl was given.
        gateway?.stop(0)
    }
}
