// Stand-in for the code-insight model's SymbolDefinition.
package ai.grazie.code.insight.model

import ai.grazie.code.files.DocumentProvider
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import fleet.com.jetbrains.lang.syntax.SyntaxNode

data class SymbolDefinition(val name: String, val offset: Int, val endOffset: Int)

// The three symbol collectors: declarations of the given node types at any depth, in document order, named by their
// first direct child of one of nameTypes; the text comes from documentProvider, the tree from syntaxNodeProvider.
abstract class SymbolCollector<F : D, D>(
    private val documentProvider: DocumentProvider<D>,
    private val syntaxNodeProvider: CachedSyntaxNodeProvider<F, D>,
    private val declarationTypes: Set<String>,
    private val nameTypes: Set<String>,
) {
    suspend fun collectSymbols(file: F): List<SymbolDefinition> {
        val text = documentProvider.text(file) ?: return emptyList()
        val root = syntaxNodeProvider.syntaxNode(file, text) ?: return emptyList()
        val result = mutableListOf<SymbolDefinition>()
        fun visit(node: SyntaxNode) {
            if (node.type in declarationTypes) {
                node.children.firstOrNull { it.type in nameTypes }?.let { result += SymbolDefinition(it.text.toString(), node.startOffset, node.endOffset) }
            }
            node.children.forEach(::visit)
        }
        visit(root)
        return result
    }
}
