/*
 * Wraps one snippet conversion in withStreamingErrorHandling, giving it the service's client, the
 * service's streaming method and the request uuid, and running ConvertSnippetStream as the wrapped
 * work.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeConvertSnippetFeature
import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling

internal class ConvertSnippetHandler(
    private val service: CodeEngineCodeService,
    private val uuidAsString: String,
    private val feature: CodeConvertSnippetFeature,
    private val params: CodeConvertSnippetParams
) {
    /**
     * A new ConvertSnippetStream is built on each call, and the same uuid string goes to both
     * layers so that they refer to one request.
     */
    suspend operator fun invoke() = withStreamingErrorHandling(
        client = service.client,
        uuid = uuidAsString,
        method = service.streamingMethod
    ) { ConvertSnippetStream(service, feature, params, uuidAsString)() }
}
