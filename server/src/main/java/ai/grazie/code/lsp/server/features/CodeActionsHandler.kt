/*
 * Contract for code-action providers: they report capability names and build actions from a
 * request and the language service for the document's language.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.lsp.server.services.LanguageService

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams

interface CodeActionsHandler {
    fun capabilities(): List<String>

    fun codeActions(params: CodeActionParams, languageService: LanguageService): List<CodeAction>
}
