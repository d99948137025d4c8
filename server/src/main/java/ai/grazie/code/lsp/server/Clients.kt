/*
 * Builds one CIO-engine Ktor client with timeouts, a token plugin and a response-debug plugin, and
 * wraps it once in a JSON-aware Grazie HTTP client. It then hands that one wrapper, both providers
 * and the optional task service to five gateway client factories. Each factory builds its own
 * gateway client later, when asked.
 */
package ai.grazie.code.lsp.server

import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.lsp.server.server.GrazieServerProvider
import ai.grazie.code.lsp.server.server.JwtTokenProvider
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.utils.http.DefaultHttpClientRequestSetup
import ai.grazie.utils.http.JsonKtorHTTPClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout

class Clients(
    val jwtTokenProvider: JwtTokenProvider,
    val grazieServerProvider: GrazieServerProvider,
    tasksService: SuspendableTasksService? = null,
) {
    private val httpClientWithHeaderPlugin = HttpClient(CIO) {
        // This local makes the plugin block's assignment read this class's provider rather than
        // the same-named field on the plugin config.
        val jwtTokenProvider = this@Clients.jwtTokenProvider
        install(HttpTimeout) {
            // All three limits are 10 000 ms, so a whole request is cut off after about ten
            // seconds even while data is still arriving.
            requestTimeoutMillis = 10000
            connectTimeoutMillis = 10000
            socketTimeoutMillis = 10000
        }
        install(jwtTokenPlugin) {
            this.jwtTokenProvider = jwtTokenProvider
        }
        install(responseDebugPlugin)
    }

    private val grazieKtorHTTPClientWithHeaderPlugin = GrazieKtorHTTPClient(
        delegate = JsonKtorHTTPClient(
            delegate = httpClientWithHeaderPlugin,
            requestSetup = DefaultHttpClientRequestSetup,
        )
    )

    /**
     * This must come after the wrapper above, because property initializers run in declaration
     * order and an earlier read would see null.
     */
    val completionClient =
        CompletionClient(grazieKtorHTTPClientWithHeaderPlugin, jwtTokenProvider, grazieServerProvider, tasksService)

    val vcsClient =
        VcsClient(grazieKtorHTTPClientWithHeaderPlugin, jwtTokenProvider, grazieServerProvider, tasksService)

    val chatClient =
        ChatClient(grazieKtorHTTPClientWithHeaderPlugin, jwtTokenProvider, grazieServerProvider, tasksService)

    val codeClient =
        CodeClient(grazieKtorHTTPClientWithHeaderPlugin, jwtTokenProvider, grazieServerProvider, tasksService)

    val dataClient =
        DataClient(grazieKtorHTTPClientWithHeaderPlugin, jwtTokenProvider, grazieServerProvider, tasksService)
}
