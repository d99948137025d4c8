/*
 * Declares the per-language syntax operations that the code features rely on. Implementations
 * supply parsing and the classification of nodes. The default members build range queries from
 * these predicates through findRelevantNodes.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.text.TextRange

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

interface SyntaxHandler {
    fun parse(documentText: CharSequence): SyntaxNode

    fun SyntaxNode.isDeclaration(): Boolean

    fun SyntaxNode.isExpression(): Boolean

    fun SyntaxNode.isStatement(): Boolean

    fun SyntaxNode.isDocumentationNode(): Boolean

    fun SyntaxNode.getIdentifierNode(): SyntaxNode?

    fun SyntaxNode.findDocumentationNodes(): Sequence<SyntaxNode> {
        // Yields at most one node: the first child that passes isDocumentationNode. When no child
        // passes, the sequence is empty. Implementations may override this to return several
        // nodes.
        val firstNode = findFirstChild { it.isDocumentationNode() }
        return firstNode?.let { sequenceOf(it) } ?: emptySequence()
    }

    /**
     * By default, documentation is placed at the node's start offset.
     */
    fun SyntaxNode.getDefaultDocumentationOffset(): Int? =
        getStartOffsetAsInt()

    /**
     * Each range query lifts the nodes covered by the range to their nearest ancestor-or-self of
     * the wanted kind, with duplicates removed.
     */
    fun SyntaxNode.findDeclarationsInRange(range: TextRange): Sequence<SyntaxNode> {
        return findRelevantNodes(range) { it.isDeclaration() }
    }


    fun SyntaxNode.findExpressionsInRange(range: TextRange): Sequence<SyntaxNode> {
        return findRelevantNodes(range) { it.isExpression() }
    }

    fun SyntaxNode.findStatementsInRange(range: TextRange): Sequence<SyntaxNode> {
        return findRelevantNodes(range) { it.isStatement() }
    }
}
