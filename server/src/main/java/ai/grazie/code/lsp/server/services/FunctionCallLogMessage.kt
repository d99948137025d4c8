/*
 * Builds the log line "Calling <message>" from a function-call chat message, formatting it only
 * when invoked.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage

internal class FunctionCallLogMessage(
  private val message: TasksChatFunctionCallMessage,
) : () -> String {
  override fun invoke(): String = "Calling $message"
}
