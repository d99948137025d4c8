/*
 * Produces generated documentation for a file and an optional range, passes the flow through
 * service.trimStartingIndent, and streams the result to the client through stringStreamToClient,
 * returning that call's String.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.FleetGenerateDocumentationFeature
import ai.grazie.code.lsp.server.features.stringStreamToClient
import ai.grazie.text.TextRange

import java.nio.file.Path

internal class DocumentStream(
    private val service: CodeEngineCodeService,
    private val codeDocumentFeature: FleetGenerateDocumentationFeature<Path, Path>,
    private val targetFile: Path,
    private val range: TextRange?,
    private val id: String,
    private val uuidAsString: String,
) {
    suspend operator fun invoke(): String {
        // A null range is passed unchanged to generate, and trimming wraps the flow before
        // streaming, so the client receives the text after trimStartingIndent.
        return stringStreamToClient(
            flow = service.trimStartingIndent(codeDocumentFeature.generate(targetFile, range, id)),
            uuid = uuidAsString,
            method = service.streamingMethod,
            client = service.client,
            fileId = false,
        )
    }
}
