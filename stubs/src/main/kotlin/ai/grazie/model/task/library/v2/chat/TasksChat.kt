// Stand-in for the gateway client library's code-assistant chat task and its chat messages.
package ai.grazie.model.task.library.v2.chat

import ai.grazie.model.task.Task

sealed class TasksChatMessage

data class TasksChatUserMessage(val content: String) : TasksChatMessage()

data class TasksChatAssistantMessage(val content: String) : TasksChatMessage()

data class TasksChatFunctionCallMessage(val functionName: String, val content: String) : TasksChatMessage()

data class TasksChatFunctionResponseMessage(val functionName: String, val content: String) : TasksChatMessage()

class TasksChat(val messages: List<TasksChatMessage>) {
    companion object {
        fun build(block: Builder.() -> Unit): TasksChat = TasksChat(Builder().apply(block).messages.toList())
    }

    class Builder {
        internal val messages = mutableListOf<TasksChatMessage>()

        fun messages(messages: List<TasksChatMessage>) {
            this.messages += messages
        }
    }
}

data class CodeAIAssistantProduct(val name: String)

class CodeAIAssistantTask private constructor(parameters: Map<String, Any?>) : Task("code-assistant-chat", parameters) {
    companion object {
        fun default(product: CodeAIAssistantProduct, chat: TasksChat, functions: List<String>): CodeAIAssistantTask =
            CodeAIAssistantTask(
                mapOf("product" to product.name, "messages" to chat.messages.map(::toWire), "functions" to functions.toList())
            )

        private fun toWire(message: TasksChatMessage): Map<String, String> = when (message) {
            is TasksChatUserMessage -> mapOf("role" to "user", "content" to message.content)
            is TasksChatAssistantMessage -> mapOf("role" to "assistant", "content" to message.content)
            is TasksChatFunctionCallMessage ->
                mapOf("role" to "function_call", "content" to message.content, "functionName" to message.functionName)
            is TasksChatFunctionResponseMessage ->
                mapOf("role" to "function_response", "content" to message.content, "functionName" to message.functionName)
        }
    }
}
