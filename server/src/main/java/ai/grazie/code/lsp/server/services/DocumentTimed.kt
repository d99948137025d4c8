/*
 * Times documentation generation with the service logger's withTimer, so the call order is
 * DocumentTimed, then DocumentHandler's error handling, then DocumentStream.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.FleetGenerateDocumentationFeature
import ai.grazie.text.TextRange

import java.nio.file.Path

internal class DocumentTimed(
    private val service: CodeEngineCodeService,
    private val uuidAsString: String,
    private val codeDocumentFeature: FleetGenerateDocumentationFeature<Path, Path>,
    private val targetFile: Path,
    private val range: TextRange?,
    private val id: String,
) {
    suspend operator fun invoke(): Unit {
        // The label is passed as a lambda and the handler as a bound invoke reference, so
        // withTimer decides when each of them runs.
        CodeEngineCodeService.logger.withTimer(
            { "Documentation generation" },
            DocumentHandler(service, uuidAsString, codeDocumentFeature, targetFile, range, id)::invoke
        )
    }
}
