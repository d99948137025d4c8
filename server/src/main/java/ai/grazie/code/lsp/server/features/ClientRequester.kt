package ai.grazie.code.lsp.server.features

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment

/**
 * Requests the server sends to the client. They are declared here so that the server's launcher
 * knows the types of their answers.
 */
@JsonSegment("client")
interface ClientRequester {
    @get:JsonRequest("currentCode")
    val currentCode: CompletableFuture<String>
}
