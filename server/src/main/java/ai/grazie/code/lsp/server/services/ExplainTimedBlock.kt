package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.lsp.server.features.CodeExplainParams
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Resolves the URI before the timer starts, so a failure there escapes the streaming error handler
 * that wraps only the later steps; the service's handler around the whole stream reports it.
 */
internal class ExplainTimedBlock(
    private val params: CodeExplainParams,
    private val service: CodeEngineCodeService,
    private val uuidAsString: String,
    private val codeExplainFeature: CodeExplainFeature<Path, Path>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val targetFile: Path = CodeEngineTextDocumentService.resolveAsURItoPath(params.uri)
        CodeEngineCodeService.logger.withTimer(
            { "Explain code" }, ExplainStreamingBlock(
                service, uuidAsString, codeExplainFeature, targetFile, params
            )
        )
    }
}
