/*
 * Produces an explanation of the selected code and streams it to the client. The selected range is
 * converted to a text range using the characters LSPDocumentProvider holds for the target file.
 * That range goes to the explain feature, and the feature's stream is forwarded under the
 * request's uuid.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.stringStreamToClient
import ai.grazie.code.lsp.server.features.toCETextRange
import java.nio.file.Path

internal class ExplainStreamingBody(
    private val codeExplainFeature: CodeExplainFeature<Path, Path>,
    private val targetFile: Path,
    private val params: CodeExplainParams,
    private val uuidAsString: String,
    private val service: CodeEngineCodeService,
) : suspend () -> String {
    override suspend operator fun invoke() : String {
        val selectedRange = params.selectedRange
        val chars = LSPDocumentProvider.charsByPath(targetFile)
        // The range must be converted against the file's characters, since toCETextRange needs the
        // text to map it.
        val textRange = selectedRange.toCETextRange(chars)

        val generatedExplanationStream = codeExplainFeature.generate(targetFile, textRange)

        // The body's result is whatever String stringStreamToClient returns after forwarding the
        // stream.
        return stringStreamToClient(generatedExplanationStream, uuidAsString, service.streamingMethod, service.client, false)
    }
}
