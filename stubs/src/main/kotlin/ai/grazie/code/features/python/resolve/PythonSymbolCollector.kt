// Stand-in for the code-features Python symbol collector: finds class and function definitions.
package ai.grazie.code.features.python.resolve

import ai.grazie.code.files.DocumentProvider
import ai.grazie.code.files.LanguageProvider
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.model.SymbolDefinition
import ai.grazie.code.insight.model.collectDefinitions
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

class PythonSymbolCollector<F : D, D>(
    @Suppress("UNUSED_PARAMETER") languageProvider: LanguageProvider<F>,
    private val documentProvider: DocumentProvider<D>,
    private val syntaxNodeProvider: CachedSyntaxNodeProvider<F, D>,
    private val types: Set<SymbolType>,
) : SymbolCollector<F> {
    enum class SymbolType(internal val nodeType: String) { FUNCTION("function_definition"), CLASS("class_definition") }

    override suspend fun collectSymbols(file: F): List<SymbolDefinition> {
        val text = documentProvider.text(file) ?: return emptyList()
        val root = syntaxNodeProvider.syntaxNode(file, text) ?: return emptyList()
        return collectDefinitions(root, types.map { it.nodeType }.toSet(), setOf("identifier"))
    }
}
