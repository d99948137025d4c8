/*
 * Resolves the document URI in CodeDocumentParams to a path through CodeEngineTextDocumentService
 * and asks JVMLanguageProvider which Language that path has; the lookup runs again on every call.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.features.CodeDocumentParams

internal class DocumentLanguage(
    private val params: CodeDocumentParams,
) {
    suspend operator fun invoke(): Language =
        JVMLanguageProvider.language(CodeEngineTextDocumentService.resolveAsURItoPath(params.uri))
}
