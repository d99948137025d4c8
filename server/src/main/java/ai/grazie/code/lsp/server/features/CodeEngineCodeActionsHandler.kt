/*
 * Merges several code-action handlers into one, here holding a single documentation writer, by
 * concatenating their capabilities and their actions for each request.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.lsp.server.services.LanguageService

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams

class CodeEngineCodeActionsHandler : CodeActionsHandler {
    private val handlers: List<CodeActionsHandler> = listOf(
        WriteDocumentationCodeActionsHandler(),
    )

    /**
     * distinct drops capability names reported by more than one handler, while actions are not
     * deduplicated.
     */
    override fun capabilities(): List<String> =
        handlers.flatMap { it.capabilities() }.distinct()

    override fun codeActions(params: CodeActionParams, languageService: LanguageService): List<CodeAction> =
        handlers.flatMap { it.codeActions(params, languageService) }
}
