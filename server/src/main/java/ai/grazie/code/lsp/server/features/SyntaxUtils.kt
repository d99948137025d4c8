/*
 * Converts between LSP ranges, given as line/character positions, and offset-based TextRanges, and
 * finds the syntax nodes a selection covers. The selection function takes the leaves at both ends
 * of the range and finds their common ancestor. It then walks that ancestor's children from the
 * first one ending after the start until a child reaches the end. findRelevantNodes lifts those
 * nodes to ancestors of a wanted kind. findReasonableModificationRange uses this to widen a
 * selection to whole statements or declarations and returns the result as an LSP Range.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.insight.psi.getEndOffsetAsInt
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import ai.grazie.text.TextRange

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

import org.eclipse.lsp4j.Range

/**
 * Both ends go through a document position to become an offset in content, so content must be the
 * text that the range refers to.
 */
fun Range.toCETextRange(content: CharSequence): TextRange {
    val startPosition = CodeEngineTextDocumentService.toDocumentPosition(this.start)
    val startOffset = Documents.toOffset(startPosition, content)

    val endPosition = CodeEngineTextDocumentService.toDocumentPosition(this.end)
    val endOffset = Documents.toOffset(endPosition, content)

    return TextRange(startOffset, endOffset)
}

fun selection(
    topLevelNode: SyntaxNode,
    selectionRange: TextRange
): Sequence<SyntaxNode> {

    val startNode = topLevelNode.findLeaf(selectionRange.start)
    val endNode = topLevelNode.findLeaf(selectionRange.endInclusive)

    if (startNode == null || endNode == null) {
        return emptySequence()
    }

    // If either end has no leaf, or the two leaves share no ancestor, the result is empty.
    val commonParent = findCommonParent(startNode, endNode) ?: return emptySequence()

    // Takes the first child of the common parent whose end lies past the selection start. Failing
    // that, it takes the parent itself if it ends past the start. A null seed gives an empty
    // sequence.
    val firstSelectableNode =
        commonParent.findFirstChild { it.getEndOffsetAsInt() > selectionRange.start } ?:
        commonParent.takeIf { it.getEndOffsetAsInt() > selectionRange.start }

    // The sibling whose end reaches endExclusive is still included. For example, with a selection
    // from 5 to 20 and children ending at 3, 8, 15 and 22, the result is the children ending at 8,
    // 15 and 22. The walk also ends when nextSibling returns null.
    return generateSequence(firstSelectableNode) { node ->
        when {
            node.getEndOffsetAsInt() >= selectionRange.endExclusive -> null
            else -> node.nextSibling()
        }
    }
}


/**
 * Returns null when the parent chains never meet, as happens for nodes in different trees.
 */
fun findCommonParent(element1: SyntaxNode, element2: SyntaxNode): SyntaxNode? {
    if (element1 === element2) return element1

    var depth1 = getDepth(element1)
    var depth2 = getDepth(element2)

    var node1: SyntaxNode? = element1
    var node2: SyntaxNode? = element2

    // Bring both nodes to the same depth, then walk up together until they meet
    while (depth1 > depth2 && node1 != null) {
        node1 = node1.parent()
        depth1--
    }

    while (depth2 > depth1 && node2 != null) {
        node2 = node2.parent()
        depth2--
    }

    // After levelling, both nodes sit at the same depth, so they reach the shared ancestor in the
    // same step.
    while (node1 != null && node2 != null && node1 != node2) {
        node1 = node1.parent()
        node2 = node2.parent()
    }

    return node1
}

/**
 * The node itself counts, so a root has depth 1. Only the difference between two depths is used.
 */
fun getDepth(syntaxNode: SyntaxNode): Int {
    var depth = 0
    var currentNode: SyntaxNode? = syntaxNode
    while (currentNode != null) {
        currentNode = currentNode.parent()
        depth++
    }
    return depth
}


/**
 * The bounds are inclusive: endInclusive is compared against the node's end offset.
 */
fun SyntaxNode.containsRange(range: TextRange): Boolean {
    return range.start >= getStartOffsetAsInt() && range.endInclusive <= getEndOffsetAsInt()
}

fun nodeIsWhitespace(node: SyntaxNode): Boolean {
    return node.text.isBlank()
}

fun SyntaxHandler.findReasonableModificationRange(selectedRange: Range, documentText: CharSequence): Range? {
    val range = selectedRange.toCETextRange(documentText)
    val node = parse(documentText)

    // Prefer statements in the selection, fall back to declarations
    val statements = node.findStatementsInRange(range)
    // Statements win over declarations. The result spans from the start of the first match to the
    // end of the last, in sequence order.
    val bestSelection = if (statements.any()) {
        TextRange(statements.first().getStartOffsetAsInt(), statements.last().getEndOffsetAsInt())
    } else {
        val declarations = node.findDeclarationsInRange(range)
        if (declarations.any()) {
            TextRange(declarations.first().getStartOffsetAsInt(), declarations.last().getEndOffsetAsInt())
        } else {
            null
        }
    }

    return bestSelection?.toLspRange(documentText)
}


/**
 * Uses endExclusive, so the LSP end position falls just past the last character.
 */
fun TextRange.toLspRange(documentText: CharSequence): Range {
    val start = CodeEngineTextDocumentService.toLspPosition(Documents.toPosition(this.start, documentText))
    val end =  CodeEngineTextDocumentService.toLspPosition(Documents.toPosition(this.endExclusive, documentText))
    return Range(start, end)
}

/**
 * The nodes that the range selects, or the leaf at the caret for an empty range, each lifted to its
 * nearest ancestor-or-self that satisfies the predicate.
 */
fun SyntaxNode.findRelevantNodes(range: TextRange, predicate: (SyntaxNode) -> Boolean): Sequence<SyntaxNode> {
    // An empty range selects only the leaf at the caret, or nothing when there is no leaf there.
    val selected = if (range.start == range.endExclusive) sequenceOf(findLeaf(range.start)).filterNotNull() else selection(this, range)
    // Nodes with no matching ancestor are dropped. distinct collapses repeats, so two tokens
    // inside one statement yield that statement once.
    return selected.mapNotNull { node -> generateSequence(node) { it.parent() }.firstOrNull(predicate) }.distinct()
}
