// Stand-in for the code-features Python symbol collector: finds class and function definitions.
package ai.grazie.code.features.python.resolve

import ai.grazie.code.files.DocumentProvider
import ai.grazie.code.files.LanguageProvider
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

class PythonSymbolCollector<F : D, D>(
    @Suppress("UNUSED_PARAMETER") languageProvider: LanguageProvider<F>,
    documentProvider: DocumentProvider<D>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<F, D>,
    types: Set<SymbolType>,
) : SymbolCollector<F, D>(documentProvider, syntaxNodeProvider, types.map { it.nodeType }.toSet(), setOf("identifier")) {
    enum class SymbolType(internal val nodeType: String) { FUNCTION("function_definition"), CLASS("class_definition") }
}
