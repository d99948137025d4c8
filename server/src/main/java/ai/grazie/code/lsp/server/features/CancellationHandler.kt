package ai.grazie.code.lsp.server.features

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment

@JsonSegment("cancellation")
interface CancellationHandler {
    /**
     * Stops the stream started under the given request id; false when none is running.
     */
    @JsonRequest("cancel")
    fun cancel(params: CancelParams): CompletableFuture<Boolean>
}

data class CancelParams(val id: String)
