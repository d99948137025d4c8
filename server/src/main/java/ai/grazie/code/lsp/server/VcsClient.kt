/*
 * Builds a suspendable API gateway client on demand from three parts: the current JWT, the server
 * URL from GrazieServerProvider, and the injected Ktor HTTP client, wrapped in v5 auth with a
 * fixed agent name and version.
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

class VcsClient(
    private val grazieKtorHTTPClientWithHeaderPlugin: GrazieKtorHTTPClient,
    private val jwtTokenProvider: JwtTokenProvider,
    private val grazieServerProvider: GrazieServerProvider,
    private val tasksService: SuspendableTasksService? = null,
) {

    /**
     * Each call builds a new client with the token and URL the providers return at that moment, so
     * a client kept from an earlier call still carries its older token.
     */
    fun get(): SuspendableAPIGatewayClient? {
        // With no token, this returns null before it reads the server URL or builds any client;
        // tasksService defaults to null and is passed through as is.
        val jwtToken = jwtTokenProvider.getToken() ?: return null
        return SuspendableAPIGatewayClient(
            serverUrl = grazieServerProvider.getServerUrl(),
            client = SuspendableHTTPClient.WithV5(
                grazieKtorHTTPClientWithHeaderPlugin,
                AuthData(
                    jwtToken,
                    grazieAgent = GrazieAgent(
                        name = "grazie-code-lsp-vcs",
                        version = "dev"
                    )
                )
            ),
            tasksService = tasksService
        )
    }
}
