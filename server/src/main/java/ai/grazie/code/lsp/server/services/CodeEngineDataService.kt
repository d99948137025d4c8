/*
 * Holds the gateway clients, the coroutine manager and the language client for data requests.
 * connect stores the client, which stays unset until then.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.ConnectableDataService

import org.eclipse.lsp4j.services.LanguageClient

/**
 * Serves no request yet.
 */
class CodeEngineDataService(
    private val clients: Clients,
    private val coroutineManager: CancellableCoroutineManager,
) : ConnectableDataService {
    private lateinit var client: LanguageClient

    override fun connect(client: LanguageClient) {
        this.client = client
    }
}
