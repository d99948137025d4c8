// Stand-in for the code-features Java symbol collector: finds class-like and method/constructor declarations.
package ai.grazie.code.features.java.resolve

import ai.grazie.code.files.DocumentProvider
import ai.grazie.code.files.LanguageProvider
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.model.SymbolDefinition
import ai.grazie.code.insight.model.collectDefinitions
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

class JavaSymbolCollector<F : D, D>(
    @Suppress("UNUSED_PARAMETER") languageProvider: LanguageProvider<F>,
    private val documentProvider: DocumentProvider<D>,
    private val syntaxNodeProvider: CachedSyntaxNodeProvider<F, D>,
    private val types: Set<SymbolType>,
) : SymbolCollector<F> {
    enum class SymbolType(internal val nodeTypes: List<String>) {
        METHOD(listOf("method_declaration", "constructor_declaration")),
        CLASS(listOf("class_declaration", "interface_declaration", "enum_declaration")),
    }

    override suspend fun collectSymbols(file: F): List<SymbolDefinition> {
        val text = documentProvider.text(file) ?: return emptyList()
        val root = syntaxNodeProvider.syntaxNode(file, text) ?: return emptyList()
        return collectDefinitions(root, types.flatMap { it.nodeTypes }.toSet(), setOf("identifier"))
    }
}
