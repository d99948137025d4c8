/*
 * Resolves a possibly partial file name, given as JSON {"filename": ...}, to a document path and
 * returns that document's full text. Either way, a "get_file" notification tells the client
 * whether the file was found, and a failed lookup returns a message rather than throwing.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.LLMFunctionResultNotificationParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.textByPath

import com.google.gson.Gson

import java.nio.file.Path

internal suspend fun CodeEngineChatService.getResolvedFileContentsSuspend(jsonFileName: String): String {
  data class Entity(
    val filename: String,
  )

  val entity: Entity = Gson().fromJson(jsonFileName, Entity::class.java)
  val filename = entity.filename
  // The result is a path string, or null when no document matches the partial name.
  val file = LSPDocumentProvider.resolvePartialFileName(filename)

  if (file == null) {
    CodeEngineChatService.logger.warning { "File $filename not found." }
    sendLLMFunctionResultNotification(
      client, LLMFunctionResultNotificationParams("get_file", listOf("Not found", filename))
    )
    return "File $filename not found."
  }

  sendLLMFunctionResultNotification(
    client, LLMFunctionResultNotificationParams("get_file", listOf("Found", file.toString()))
  )
  // The text is read by the resolved path, not by the partial name the caller gave.
  return LSPDocumentProvider.textByPath(Path.of(file))
}
