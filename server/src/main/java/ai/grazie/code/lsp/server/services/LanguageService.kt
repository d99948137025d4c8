/*
 * Builds the feature set for one language: createService picks a syntax handler for Kotlin, Java
 * or Python and wraps it. Whether a handler exists decides both the advertised capabilities and
 * whether a documentation handler can be made.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.DocumentationSupportHandler
import ai.grazie.code.lsp.server.features.DocumentationTargetSearchingSupportHandler
import ai.grazie.code.lsp.server.features.PARSEABLE_LANGUAGES
import ai.grazie.code.lsp.server.features.SyntaxHandler

/**
 * What the server can do in one language; a language without a syntax handler gets no
 * syntax-based features.
 */
class LanguageService(private val syntaxHandler: SyntaxHandler?) {
    /**
     * Both capability names come together or not at all: Language.kotlin yields [documentation,
     * definition], while a language other than the three yields an empty list.
     */
    fun capabilities(): List<String> = if (syntaxHandler == null) emptyList() else listOf("documentation", "definition")

    fun getSyntaxHandler(): SyntaxHandler? = syntaxHandler

    /**
     * A new DocumentationTargetSearchingSupportHandler is built on every call; null when there is
     * no syntax handler.
     */
    fun getDocumentationSupportHandler(): DocumentationSupportHandler? =
        syntaxHandler?.let { DocumentationTargetSearchingSupportHandler(it) }

    companion object {
        val supportedLanguages: List<Language> = PARSEABLE_LANGUAGES.toList()

        fun createService(clients: Clients, language: Language): LanguageService = LanguageService(
            when (language) {
                Language.kotlin -> KotlinSyntaxHandler()
                Language.java -> JavaSyntaxHandler()
                Language.python -> PythonSyntaxHandler()
                else -> null
            }
        )
    }
}
