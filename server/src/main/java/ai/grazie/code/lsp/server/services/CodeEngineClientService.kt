/*
 * Sends the currentCode request to the client through the endpoint stored by connect. connect must
 * come first, because endpoint is lateinit and reading it earlier throws.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.ClientRequester

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.jsonrpc.Endpoint

class CodeEngineClientService : ClientRequester {
    private lateinit var endpoint: Endpoint

    fun connect(endpoint: Endpoint) {
        this.endpoint = endpoint
    }

    /**
     * Asks the client for the code of its current editor.
     */
    override val currentCode: CompletableFuture<String>
        get() = endpoint.request("client/currentCode", null).thenApply { it as String }
}
