package ai.grazie.code.lsp.server.features

import java.util.concurrent.CompletableFuture

/**
 * Requests the server sends to the client; none of them is served to the client.
 */
interface ClientRequester {
    val currentCode: CompletableFuture<String>
}
