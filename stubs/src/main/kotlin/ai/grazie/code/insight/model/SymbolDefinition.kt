// Stand-in for the code-insight model's SymbolDefinition.
package ai.grazie.code.insight.model

import fleet.com.jetbrains.lang.syntax.SyntaxNode

data class SymbolDefinition(val name: String, val offset: Int)

// The common type of the three symbol collectors.
interface SymbolCollector<in F> {
    suspend fun collectSymbols(file: F): List<SymbolDefinition>
}

// Shared by the three symbol collectors: declarations (node type -> wanted) at any depth, in document order,
// named by their first direct child of one of nameTypes.
internal fun collectDefinitions(root: SyntaxNode, declarationTypes: Set<String>, nameTypes: Set<String>): List<SymbolDefinition> {
    val result = mutableListOf<SymbolDefinition>()
    fun visit(node: SyntaxNode) {
        if (node.type in declarationTypes) {
            node.children.firstOrNull { it.type in nameTypes }?.let { result += SymbolDefinition(it.text.toString(), node.startOffset) }
        }
        node.children.forEach(::visit)
    }
    visit(root)
    return result
}
