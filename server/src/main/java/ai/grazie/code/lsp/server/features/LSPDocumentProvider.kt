package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.DocumentProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.model.Language

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

val PARSEABLE_LANGUAGES: Set<Language> = setOf(Language.kotlin, Language.java, Language.python)

/**
 * The text of the documents the editor has open; other files are read from disk.
 */
object LSPDocumentProvider : DocumentProvider<Path> {
    internal val openedDocuments = ConcurrentHashMap<Path, String>()

    override suspend fun text(file: Path): CharSequence? = openedDocuments[file] ?: JVMDocumentProvider.text(file)

    fun getOpenedFiles(): List<String> = openedDocuments.keys.map { it.toString() }

    /**
     * The first open file whose path ends with the name or whose file name contains it.
     */
    fun resolvePartialFileName(name: String): String? =
        getOpenedFiles().firstOrNull { it.endsWith(name) || Path.of(it).fileName.toString().contains(name) }
}

suspend fun DocumentProvider<Path>.charsByPath(path: Path): CharSequence =
    text(path) ?: throw IllegalArgumentException("Document $path not found")

suspend fun DocumentProvider<Path>.textByPath(path: Path): String = charsByPath(path).toString()
