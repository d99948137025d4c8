/*
 * Keeps the LanguageClient handed over by connect in a lateinit field, so reading that field
 * before connect has run throws UninitializedPropertyAccessException.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.ConnectableVcsService

import org.eclipse.lsp4j.services.LanguageClient

/**
 * Announced in the capabilities; it serves no request yet.
 */
class CodeEngineVcsService(
    private val clients: Clients,
    private val coroutineManager: CancellableCoroutineManager,
) : ConnectableVcsService {
    private lateinit var client: LanguageClient

    /**
     * A second call replaces the stored client.
     */
    override fun connect(client: LanguageClient) {
        this.client = client
    }
}
