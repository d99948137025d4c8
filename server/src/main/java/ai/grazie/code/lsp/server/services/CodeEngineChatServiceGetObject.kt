/*
 * Finds a named function, class or object in the client's opened files and returns its source
 * text. The JSON argument gives the name and a type word, and the type word picks which symbol
 * kinds a Kotlin, Java or Python collector looks for. Files are searched in order, and the first
 * file with a matching name wins. The declaration is then cut out of that file's text by brace
 * matching. Both outcomes send a "get_object" result notification to the client and also return a
 * string to the caller.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.SymbolDefinition
import ai.grazie.code.lsp.server.features.LLMFunctionResultNotificationParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.PARSEABLE_LANGUAGES
import ai.grazie.code.lsp.server.features.textByPath

import com.google.gson.Gson

import java.nio.file.Path

/**
 * A symbol that is not found does not throw; the caller gets a readable "not found" message
 * instead.
 */
internal suspend fun CodeEngineChatService.getObjectSuspend(jsonEntityName: String): String {
  data class Entity(
    val entityName: String,
    val entityType: String,
  )

  // The JSON keys must match the property names entityName and entityType.
  val entity: Entity = Gson().fromJson(jsonEntityName, Entity::class.java)

  // The order of this list decides which file wins when several files define the same name.
  val openedFiles = LSPDocumentProvider.getOpenedFiles().map { Path.of(it) }

  // look for the symbol iterating over all opened files
  var symbol: SymbolDefinition? = null
  // This stays empty until a match is found, because offsets are only read against the matching
  // file's text.
  var fileContent = ""
  for (file in openedFiles) {
    val language = JVMLanguageProvider.language(file)
    if (language !in PARSEABLE_LANGUAGES) continue

    // The type word is compared in upper case, so "function" and "Function" both work. For Java
    // and Python, OBJECT and CLASS both map to CLASS. Any other word gives an empty kind set.
    val collector = if (language == Language.kotlin) {
      KotlinSymbolCollector(
        JVMLanguageProvider,
        LSPDocumentProvider,
        syntaxNodeProvider,
        when (entity.entityType.uppercase()) {
          "FUNCTION" -> setOf(KotlinSymbolCollector.SymbolType.FUNCTION)
          "OBJECT" -> setOf(KotlinSymbolCollector.SymbolType.OBJECT)
          "CLASS" -> setOf(KotlinSymbolCollector.SymbolType.CLASS)
          else -> emptySet()
        })
    } else if (language == Language.java) {
      JavaSymbolCollector(
        JVMLanguageProvider,
        LSPDocumentProvider,
        syntaxNodeProvider,
        when (entity.entityType.uppercase()) {
          "FUNCTION" -> setOf(JavaSymbolCollector.SymbolType.METHOD)
          "OBJECT" -> setOf(JavaSymbolCollector.SymbolType.CLASS)
          "CLASS" -> setOf(JavaSymbolCollector.SymbolType.CLASS)
          else -> emptySet()
        })
    } else if (language == Language.python) {
      PythonSymbolCollector(
        JVMLanguageProvider,
        LSPDocumentProvider,
        syntaxNodeProvider,
        when (entity.entityType.uppercase()) {
          "FUNCTION" -> setOf(PythonSymbolCollector.SymbolType.FUNCTION)
          "OBJECT" -> setOf(PythonSymbolCollector.SymbolType.CLASS)
          "CLASS" -> setOf(PythonSymbolCollector.SymbolType.CLASS)
          else -> emptySet()
        })
    } else continue

    // The name comparison is exact and case-sensitive.
    val matches = collector.collectSymbols(file).filter { it.name == entity.entityName }
    if (matches.isNotEmpty()) {
      symbol = matches.first()
      // The text is fetched only for the matching file, since the symbol offsets index into it.
      fileContent = LSPDocumentProvider.textByPath(file)
      break // only the first match is returned
    }
  }

  if (symbol == null) {
    CodeEngineChatService.logger.warning { "${entity.entityType} ${entity.entityName} not found." }
    // The client is sent "Not found" with the name and type, mirroring the log line.
    sendLLMFunctionResultNotification(
      client,
      LLMFunctionResultNotificationParams(
        "get_object",
        listOf("Not found", entity.entityName, entity.entityType)))
    return "Entity '${entity.entityName}' of type '${entity.entityType}' not found"
  }

  // extract the complete object: function, class, etc.
  val start = symbol.offset

  // Brace matching from the symbol offset: "fun f() { if (x) { } }" gives balance 1, 2, 1, 0 and
  // stops after the last '}'. It never runs past the declaration, so with no '{' at all, as in
  // Python or "fun f() = 1", the slice ends where the declaration ends.
  var balance = 0
  var end = start
  // Without this flag, the balance of 0 before the first '{' would stop the loop on its first
  // character.
  var foundStart = false

  while (end < symbol.endOffset) {
    val char = fileContent[end]
    if (char == '{') {
      balance++
      foundStart = true
    } else if (char == '}') {
      balance--
    }

    if (foundStart && balance == 0) {
      // This steps past the closing '}' so it is kept, because the end index of substring is
      // exclusive.
      end++
      break
    }
    end++
  }

  // Leading and trailing whitespace inside the slice is removed.
  val result = fileContent.substring(start, end).trim()

  // The "Found" notification carries the extracted source itself.
  sendLLMFunctionResultNotification(
    client, LLMFunctionResultNotificationParams("get_object", listOf("Found", result)))
  return result
}
