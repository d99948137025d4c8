/*
 * Checks how the chat service folds a stream of function-call chunks into whole calls. The service
 * gets a token provider that yields no token and a server URL on local port 1, and the test only
 * hands collectFunctionCalls a fixed flow.
 */
package ai.grazie.code.lsp.server.chat

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.server.GrazieServerProvider
import ai.grazie.code.lsp.server.server.JwtTokenProvider
import ai.grazie.code.lsp.server.services.CodeEngineChatService
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChatRulesTest {
    @Test
    fun collectFunctionCallsSplitsChunksIntoCalls() {
        val tokens = object : JwtTokenProvider {
            override fun getToken(): String? = null
            override fun invalidate() {}
        }
        val service = CodeEngineChatService(Clients(tokens, object : GrazieServerProvider {
            override fun getServerUrl() = "http://127.0.0.1:1"
        }), CancellableCoroutineManager)
        // A chunk without a name extends the last named call, so "x" and "y" join into a's "xy".
        // The nameless chunk before any named call is expected to vanish, as are "empty" and "c",
        // whose only content is empty.
        val chunks = flowOf(
            TaskStreamFunctionCall(null, "lost"),
            TaskStreamFunctionCall("a", "x"),
            TaskStreamFunctionCall(null, "y"),
            TaskStreamFunctionCall("empty", ""),
            TaskStreamFunctionCall("b", "z"),
            TaskStreamFunctionCall("c", ""),
        )
        assertEquals(
            listOf(TasksChatFunctionCallMessage("a", "xy"), TasksChatFunctionCallMessage("b", "z")),
            runBlocking { service.collectFunctionCalls(chunks) },
        )
    }
}
