// Stand-in for the code-insight psi helpers: leaf lookup and offset accessors on SyntaxNode.
package ai.grazie.code.insight.psi

import fleet.com.jetbrains.lang.syntax.SyntaxNode

fun SyntaxNode.findLeaf(offset: Int): SyntaxNode? {
    if (offset < 0 || offset >= sourceLength) return null
    if (parent() != null && offset !in startOffset until endOffset) return null
    var node = this
    while (true) node = node.children.firstOrNull { offset >= it.startOffset && offset < it.endOffset } ?: return node
}

fun SyntaxNode.getStartOffsetAsInt(): Int = startOffset
fun SyntaxNode.getEndOffsetAsInt(): Int = endOffset

val SyntaxNode.startOffsetAsInt: Int @JvmName("startOffsetAsIntProperty") get() = startOffset
val SyntaxNode.endOffsetAsInt: Int @JvmName("endOffsetAsIntProperty") get() = endOffset
