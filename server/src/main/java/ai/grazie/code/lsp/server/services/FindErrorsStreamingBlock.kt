/*
 * Runs one find-errors request as a suspend block, executing a fresh FindErrorsStreamingBody
 * inside withStreamingErrorHandling with the service's client, streaming method and the request's
 * uuid string.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import java.nio.file.Path

internal class FindErrorsStreamingBlock(
    private val service: CodeEngineCodeService,
    private val uuidAsString: String,
    private val codeFindErrorsFeature: CodeFindErrorsFeature<Path, Path>,
    private val targetFile: Path,
    private val params: CodeFindErrorsParams,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        withStreamingErrorHandling(
            service.client, uuidAsString, service.streamingMethod
        ) {
            // A new body is built per call, and its String result is discarded because this block
            // returns Unit.
            FindErrorsStreamingBody(codeFindErrorsFeature, targetFile, params, uuidAsString, service).invoke()
        }
    }
}
