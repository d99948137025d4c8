// Stand-in for the gateway client library's chat-title task.
package ai.grazie.model.task.library.v2.text

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.task.Task

object TextGenerateChatTitleTask {
    fun default(chat: LLMChat): Task =
        Task("chat-title", mapOf("messages" to chat.messages.map { mapOf("role" to it.role, "content" to it.content) }))
}
