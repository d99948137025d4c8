/*
 * Runs documentation generation for one file and an optional text range inside
 * withStreamingErrorHandling, handing the streaming to a new DocumentStream built from the same
 * arguments plus the request uuid.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.FleetGenerateDocumentationFeature
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import ai.grazie.text.TextRange

import java.nio.file.Path

internal class DocumentHandler(
    private val service: CodeEngineCodeService,
    private val uuidAsString: String,
    private val codeDocumentFeature: FleetGenerateDocumentationFeature<Path, Path>,
    private val targetFile: Path,
    private val range: TextRange?,
    private val id: String,
) {
    suspend operator fun invoke(): Unit {
        // This invoke returns Unit, so the String that DocumentStream produces is not passed back
        // to the caller.
        return withStreamingErrorHandling(
            client = service.client,
            uuid = uuidAsString,
            method = service.streamingMethod
        ) { DocumentStream(service, codeDocumentFeature, targetFile, range, id, uuidAsString)() }
    }
}
