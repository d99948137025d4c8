// Stand-in for the gateway client library's v5 LLM chat: user and assistant messages, built in order.
package ai.grazie.model.llm.chat.v5

class LLMChat(val messages: List<Message>) {
    data class Message(val role: String, val content: String)

    class Builder {
        private val messages = mutableListOf<Message>()

        fun user(text: String): Builder = apply { messages += Message("user", text) }
        fun assistant(text: String): Builder = apply { messages += Message("assistant", text) }
        fun build(): LLMChat = LLMChat(messages.toList())
    }
}
