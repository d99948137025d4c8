/*
 * Builds a gateway client for code calls on demand, using the shared HTTP wrapper and a V5 auth
 * payload with the current token and this client's own agent name. Every call rebuilds the client,
 * so changes to the token or server URL take effect on the next call.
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

class CodeClient(
    private val grazieKtorHTTPClientWithHeaderPlugin: GrazieKtorHTTPClient,
    private val jwtTokenProvider: JwtTokenProvider,
    private val grazieServerProvider: GrazieServerProvider,
    private val tasksService: SuspendableTasksService? = null,
) {
    fun get(): SuspendableAPIGatewayClient? {
        // A missing token gives null instead of an unauthenticated client, and callers must check
        // for that.
        val token = jwtTokenProvider.getToken() ?: return null
        return SuspendableAPIGatewayClient(
            serverUrl = grazieServerProvider.getServerUrl(),
            client = SuspendableHTTPClient.WithV5(
                httpClient = grazieKtorHTTPClientWithHeaderPlugin,
                authData = AuthData(token = token, grazieAgent = GrazieAgent("grazie-code-lsp-code", "dev"))
            ),
            tasksService = tasksService
        )
    }
}
