/*
 * Runs one explain-code request as a suspend block, executing a fresh ExplainStreamingBody inside
 * withStreamingErrorHandling under the same client, uuid string and streaming method that the body
 * streams with.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import java.nio.file.Path

internal class ExplainStreamingBlock(
    private val service: CodeEngineCodeService,
    private val uuidAsString: String,
    private val codeExplainFeature: CodeExplainFeature<Path, Path>,
    private val targetFile: Path,
    private val params: CodeExplainParams,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        withStreamingErrorHandling(service.client, uuidAsString, service.streamingMethod) {
            // A new body is built on each call, and its String result is dropped because this
            // block returns Unit.
            ExplainStreamingBody(
                codeExplainFeature,
                targetFile,
                params,
                uuidAsString,
                service,
            ).invoke()
        }
    }
}
