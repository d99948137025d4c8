/*
 * Finds the declaration to document at the caret. It parses the document text, takes the first
 * declaration found in the selected range, and turns it into a target. When doc comment nodes
 * already exist, the target covers them so they get replaced; otherwise it is an empty range at
 * the default documentation offset.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.startOffsetAsInt
import ai.grazie.code.insight.psi.endOffsetAsInt
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import org.eclipse.lsp4j.Range

class DocumentationTargetSearchingSupportHandler(val syntaxHandler: SyntaxHandler) : BaseDocumentationSupportHandler() {
    override fun findNearestDocumentationTargetForCaret(documentationParams: DocumentationParams): DocumentationTarget? {
        val documentText = documentationParams.documentText
        // The text is parsed afresh on every request, and no tree is kept between calls.
        val documentSyntaxNode = syntaxHandler.parse(documentText)

        return with(syntaxHandler) { documentSyntaxNode.findDeclarationsInRange(documentationParams.selectedRange) }.firstOrNull()?.let {
            toDocumentationTarget(syntaxHandler, it, documentText)
        }
    }

    private fun toDocumentationTarget(syntaxHandler: SyntaxHandler, node: SyntaxNode, documentText: CharSequence): DocumentationTarget? {
        // The name is null when the node has no identifier node.
        val identifierName = with(syntaxHandler) { node.getIdentifierNode() }?.text?.toString()

        // Existing documentation is replaced; otherwise insert at the default offset
        val documentation = with(syntaxHandler) { node.findDocumentationNodes() }
        if (documentation.any()) {
            // The range runs from the start of the first documentation node to the end of the
            // last, so several adjacent doc nodes are replaced together.
            return DocumentationTarget(identifierName, Range(
                CodeEngineTextDocumentService.toLspPosition(
                    Documents.toPosition(
                        documentation.first().startOffsetAsInt,
                        documentText
                    )
                ),
                CodeEngineTextDocumentService.toLspPosition(
                    Documents.toPosition(
                        documentation.last().endOffsetAsInt,
                        documentText
                    )
                )
            ))
        } else {
            val offset = with(syntaxHandler) { node.getDefaultDocumentationOffset() }

            // With no default offset, or one that toPosition maps to null, no target is built and
            // the caller receives null.
            if (offset != null) {
                return Documents.toPosition(offset, documentText)
                    ?.let { CodeEngineTextDocumentService.toLspPosition(it) }
                    ?.let { DocumentationTarget(identifierName, Range(it, it)) }
            }

            return null
        }
    }
}
