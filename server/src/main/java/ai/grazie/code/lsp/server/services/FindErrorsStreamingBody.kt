/*
 * Looks for errors in the selected code and streams the findings to the client. The selected range
 * is mapped to a text range using the characters LSPDocumentProvider holds for the target file.
 * That range is passed to the find-errors feature, and its stream is forwarded under the request's
 * uuid.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.stringStreamToClient
import ai.grazie.code.lsp.server.features.toCETextRange
import java.nio.file.Path

internal class FindErrorsStreamingBody(
    private val codeFindErrorsFeature: CodeFindErrorsFeature<Path, Path>,
    private val targetFile: Path,
    private val params: CodeFindErrorsParams,
    private val uuidAsString: String,
    private val service: CodeEngineCodeService,
) : suspend () -> String {
    override suspend operator fun invoke(): String {
        val selectedRange = params.selectedRange
        val chars = LSPDocumentProvider.charsByPath(targetFile)
        // The range must be converted against the file's characters because toCETextRange needs
        // the text to resolve it.
        val textRange = selectedRange.toCETextRange(chars)

        val generatedErrorsStream = codeFindErrorsFeature.generate(targetFile, textRange)
        // The String returned after forwarding the whole stream becomes this body's result.
        return stringStreamToClient(
            generatedErrorsStream, uuidAsString, service.streamingMethod, service.client, false
        )
    }
}
