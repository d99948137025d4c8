// Stand-in for the code-files library's provider interfaces.
package ai.grazie.code.files

import ai.grazie.code.files.model.Language

interface LanguageProvider<in F> {
    fun language(file: F): Language
}

interface DocumentProvider<in F> {
    suspend fun text(file: F): CharSequence?
}
