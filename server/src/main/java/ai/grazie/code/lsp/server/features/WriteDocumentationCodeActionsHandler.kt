/*
 * Offers one code action, of kind RefactorRewrite, that runs the documentation-generation command.
 * It is offered only when the requested range lies inside the identifier of a declaration. The
 * file text is read, parsed with the language's syntax handler and mapped to offsets. The leaf at
 * the range start is then lifted to a declaration. A missing handler, leaf, declaration or
 * identifier yields no actions.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import ai.grazie.code.lsp.server.services.LanguageService
import ai.grazie.text.TextRange

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command

class WriteDocumentationCodeActionsHandler : CodeActionsHandler {

    override fun capabilities(): List<String> =
        listOf(CodeActionKind.RefactorRewrite)

    override fun codeActions(params: CodeActionParams, languageService: LanguageService): List<CodeAction> {
        val syntaxHandler = languageService.getSyntaxHandler() ?: return emptyList()
        val filePath = CodeEngineTextDocumentService.resolveAsURItoPath(params.textDocument.uri)
        // runBlocking holds the calling thread until the file contents are loaded.
        val fileContents = runBlocking { LSPDocumentProvider.charsByPath(filePath) }
        val rootNode = syntaxHandler.parse(fileContents)

        val requestedPosition = params.range.toCETextRange(fileContents)
        val node = rootNode.findLeaf(requestedPosition.start) ?: return emptyList()

        val identifierNode = tryFindValidIdentifierNode(node, requestedPosition, syntaxHandler) ?: return emptyList()
        // For example, a caret on a function's name qualifies, but a caret inside its body does
        // not.
        val contains = identifierNode.containsRange(requestedPosition)

        return if (contains) {
            val codeAction = CodeAction("AI Assistant: Generate documentation for '${identifierNode.text}'").apply {
                command = Command("Generate documentation", "jetbrains.ai.documentCode")
            }
            return listOf(codeAction)
        } else {
            emptyList()
        }
    }

    /**
     * The range query starts from the leaf rather than the root. It takes the first declaration it
     * yields and returns that declaration's identifier node, which may be null.
     */
    private fun tryFindValidIdentifierNode(
        node: SyntaxNode,
        range: TextRange,
        syntaxHandler: SyntaxHandler
    ): SyntaxNode? = with(syntaxHandler) {
        val declarationNode = node.findDeclarationsInRange(range).firstOrNull() ?: return null
        return declarationNode.getIdentifierNode()
    }
}
