// Stand-in for the code-features Kotlin symbol collector: finds class, object and function declarations.
package ai.grazie.code.features.kotlin.resolve

import ai.grazie.code.files.DocumentProvider
import ai.grazie.code.files.LanguageProvider
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider

class KotlinSymbolCollector<F : D, D>(
    @Suppress("UNUSED_PARAMETER") languageProvider: LanguageProvider<F>,
    documentProvider: DocumentProvider<D>,
    syntaxNodeProvider: CachedSyntaxNodeProvider<F, D>,
    types: Set<SymbolType>,
) : SymbolCollector<F, D>(documentProvider, syntaxNodeProvider, types.map { it.nodeType }.toSet(), setOf("type_identifier", "simple_identifier")) {
    enum class SymbolType(internal val nodeType: String) { FUNCTION("function_declaration"), OBJECT("object_declaration"), CLASS("class_declaration") }
}
