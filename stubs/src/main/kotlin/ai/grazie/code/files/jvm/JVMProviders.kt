// Stand-in for the code-files library's JVM providers: language by extension, text from disk.
package ai.grazie.code.files.jvm

import ai.grazie.code.files.DocumentProvider
import ai.grazie.code.files.LanguageProvider
import ai.grazie.code.files.model.Language
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path

object JVMLanguageProvider : LanguageProvider<Path> {
    override fun language(file: Path): Language = when (file.fileName?.toString()?.substringAfterLast('.', "")?.lowercase()) {
        "kt", "kts" -> Language.kotlin
        "java" -> Language.java
        "py" -> Language.python
        else -> Language.unknown
    }
}

object JVMDocumentProvider : DocumentProvider<Path> {
    override suspend fun text(file: Path): CharSequence? = withContext(Dispatchers.IO) {
        if (Files.isRegularFile(file)) String(Files.readAllBytes(file), Charsets.UTF_8) else null
    }
}
