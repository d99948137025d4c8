/*
 * Turns the language names in CodeConvertSnippetParams into Language values, asks the conversion
 * feature for a flow of output, and hands that flow to stringStreamToClient, returning the String
 * that call yields.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeConvertSnippetFeature
import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams
import ai.grazie.code.lsp.server.features.stringStreamToClient

/**
 * Streams the result of translating one ([CodeConvertSnippetParams]) snippet to the client.
 */
internal class ConvertSnippetStream(
    private val service: CodeEngineCodeService,
    private val feature: CodeConvertSnippetFeature,
    private val params: CodeConvertSnippetParams,
    private val uuidAsString: String
) {

    /**
     * Streams the result of translating a [CodeConvertSnippetParams] to the client.
     */
    suspend operator fun invoke(): String {
        // Both sides are resolved through findByNameOrUnknown, and the resulting Language values
        // go to convert without further checks.
        val source = Language.findByNameOrUnknown(params.sourceLanguage)
        val target = Language.findByNameOrUnknown(params.targetLanguage)
        val snippet = params.snippet
        // The streaming method and client come from the service, which is the same pair the
        // handler gives to its error wrapper; fileId is false.
        return stringStreamToClient(
            flow = feature.convert(source, target, snippet),
            uuid = uuidAsString,
            method = service.streamingMethod,
            client = service.client,
            fileId = false
        )
    }
}
