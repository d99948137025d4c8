/*
 * Builds a gateway client for chat calls on demand by pairing the shared HTTP wrapper with a V5
 * auth payload that carries the current token and a fixed agent name and version. Nothing is
 * cached, so each call reads the token and server URL again.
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

class ChatClient(
    private val grazieKtorHTTPClientWithHeaderPlugin: GrazieKtorHTTPClient,
    private val jwtTokenProvider: JwtTokenProvider,
    private val grazieServerProvider: GrazieServerProvider,
    private val tasksService: SuspendableTasksService? = null,
) {
    fun get(): SuspendableAPIGatewayClient? {
        // With no token, no client is built and the caller gets null, so every caller must handle
        // the unauthenticated case.
        val token = jwtTokenProvider.getToken() ?: return null
        return SuspendableAPIGatewayClient(
            serverUrl = grazieServerProvider.getServerUrl(),
            client = SuspendableHTTPClient.WithV5(
                httpClient = grazieKtorHTTPClientWithHeaderPlugin,
                authData = AuthData(token = token, grazieAgent = GrazieAgent("grazie-code-lsp-chat", "dev"))
            ),
            tasksService = tasksService
        )
    }
}
