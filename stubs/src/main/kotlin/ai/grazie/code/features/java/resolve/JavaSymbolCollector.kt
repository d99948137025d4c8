// Stand-in for the code-features Java symbol collector: finds class-like and method/constructor declarations.
package ai.grazie.code.features.java.resolve

import ai.grazie.code.files.DocumentProvider
import ai.grazie.code.files.LanguageProvider
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

class JavaSymbolCollector<F : D, D>(
    @Suppress("UNUSED_PARAMETER") languageProvider: LanguageProvider<F>,
    documentProvider: DocumentProvider<D>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<F, D>,
    types: Set<SymbolType>,
) : SymbolCollector<F, D>(documentProvider, syntaxNodeProvider, types.flatMap { it.nodeTypes }.toSet(), setOf("identifier")) {
    enum class SymbolType(internal val nodeTypes: List<String>) {
        METHOD(listOf("method_declaration", "constructor_declaration")),
        CLASS(listOf("class_declaration", "interface_declaration", "enum_declaration")),
    }
}
