/*
 * Serves the cancellation request by cancelling the job launched under the given id in the
 * coroutine manager.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.CancelParams
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.CancellationHandler

import java.util.UUID
import java.util.concurrent.CompletableFuture

class CodeEngineCancellationService(private val manager: CancellableCoroutineManager) : CancellationHandler {
    /**
     * A malformed id makes UUID.fromString throw, so the call fails instead of answering false.
     */
    override fun cancel(params: CancelParams): CompletableFuture<Boolean> =
        CompletableFuture.completedFuture(manager.cancel(UUID.fromString(params.id)))
}
