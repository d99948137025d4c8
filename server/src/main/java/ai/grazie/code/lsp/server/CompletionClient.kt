/*
 * Gives completion features a gateway client built fresh on each request from the shared HTTP
 * wrapper, the current server URL and the current token. The fixed agent name tells these requests
 * apart from those of the other clients that share the same wrapper.
 */
package ai.grazie.code.lsp.server

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.lsp.server.server.GrazieServerProvider
import ai.grazie.code.lsp.server.server.JwtTokenProvider
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.task.SuspendableTasksService

class CompletionClient(
    private val grazieKtorHTTPClientWithHeaderPlugin: GrazieKtorHTTPClient,
    private val jwtTokenProvider: JwtTokenProvider,
    private val grazieServerProvider: GrazieServerProvider,
    private val tasksService: SuspendableTasksService? = null,
) {
    fun get(): SuspendableAPIGatewayClient? {
        // Returns null when there is no token yet, so completion callers must skip or defer their
        // requests.
        val token = jwtTokenProvider.getToken() ?: return null
        return SuspendableAPIGatewayClient(
            serverUrl = grazieServerProvider.getServerUrl(),
            client = SuspendableHTTPClient.WithV5(
                httpClient = grazieKtorHTTPClientWithHeaderPlugin,
                authData = AuthData(token = token, grazieAgent = GrazieAgent("grazie-code-lsp-completion", "dev"))
            ),
            tasksService = tasksService
        )
    }
}
