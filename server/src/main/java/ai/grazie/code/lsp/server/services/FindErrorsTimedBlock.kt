package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class FindErrorsTimedBlock(
    private val params: CodeFindErrorsParams,
    private val service: CodeEngineCodeService,
    private val uuidAsString: String,
    private val codeFindErrorsFeature: CodeFindErrorsFeature<Path, Path>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The URI is resolved before the timer and outside the streaming error handler, so a failure
     * there escapes that handler; the service's handler around the whole stream reports it.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        val targetFile: Path = CodeEngineTextDocumentService.resolveAsURItoPath(params.uri)
        CodeEngineCodeService.logger.withTimer(
            { "Find errors" }, FindErrorsStreamingBlock(
                service, uuidAsString, codeFindErrorsFeature, targetFile, params
            )
        )
    }
}
