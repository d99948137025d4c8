// Stand-in for the code-insight syntax tree cache: one parsed tree per file, reparsed when its text changes.
package ai.grazie.code.insight.psi.fleet

import ai.grazie.code.files.DocumentProvider
import ai.grazie.code.files.LanguageProvider
import ai.grazie.code.files.model.Language
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.SyntaxParser

class CachedSyntaxNodeProvider<F : D, D>(
    private val languageProvider: LanguageProvider<F>,
    private val documentProvider: DocumentProvider<D>,
    private val parsers: Map<Language, SyntaxParser>,
) {
    private class Entry(val text: String, val root: SyntaxNode)
    private val cache = HashMap<F, Entry>()

    suspend fun syntaxNode(file: F, text: CharSequence? = null): SyntaxNode? {
        val parser = parsers[languageProvider.language(file)] ?: return null
        val source = (text ?: documentProvider.text(file) ?: return null).toString()
        synchronized(cache) { cache[file]?.takeIf { it.text == source }?.let { return it.root } }
        val root = parser.parse(source)
        synchronized(cache) { cache[file] = Entry(source, root) }
        return root
    }
}
