/*
 * Drives the chat requests end to end on one shared harness. ask sends a message, then waits both
 * for the streamed answer and for that answer to reach the history. The tests compare histories,
 * chat names and client notifications. History entries are compared as the toString of the message
 * objects. The expected answers show the gateway echoing the user text, and running functions
 * whose call is written into the message.
 */
package ai.grazie.code.lsp.server.chat

import ai.grazie.code.lsp.server.LspHarness
import ai.grazie.code.lsp.server.features.ChatDeleteParams
import ai.grazie.code.lsp.server.features.ChatDuplicateParams
import ai.grazie.code.lsp.server.features.ChatHistoryParams
import ai.grazie.code.lsp.server.features.ChatRenameParams
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptParams
import ai.grazie.code.lsp.server.waitFor
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.concurrent.ExecutionException

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChatJobsTest {
    private val h = LspHarness()
    private val chat = h.server.chat

    @AfterAll
    fun close() = h.close()

    /** Sends the message and answers the chat id and the joined streamed text, checking the stream's one closing done chunk. */
    private fun ask(chatId: String?, message: String): Pair<String, String> {
        val answer = chat.sendMessage(ChatSendMessageParams(chatId, message)).get()
        // A null chatId makes the server create a chat; a given id must come back unchanged.
        assertTrue(chatId == null || chatId == answer.chatId)
        val chunks = h.client.awaitStream(answer.id)
        // Exactly one done chunk, and it must be the last.
        assertEquals(listOf(true), chunks.filter { it.done }.map { it.done })
        assertTrue(chunks.last().done)
        // The answer joins the history just after the done chunk is sent.
        waitFor { history(answer.chatId).last().startsWith("TasksChatAssistantMessage") }
        return answer.chatId to chunks.joinToString("") { it.message }
    }

    private fun history(chatId: String) = chat.getChatHistory(ChatHistoryParams(chatId)).get().history

    private fun names() = chat.getAllChatIdsAndNames().get().chatIdsAndNames

    /**
     * Waits for a changeTitle notification that names this chat.
     */
    private fun awaitTitle(chatId: String) = waitFor { h.client.titles.any { it["chatId"].asString == chatId } }

    @Test
    fun setSystemPromptStartsAndResetsChat() {
        // A null chatId creates a chat whose history starts with the prompt, stored as an
        // assistant message.
        val id = chat.setSystemPrompt(ChatSetSystemPromptParams(null, "Be brief")).get().chatId
        assertEquals(listOf("TasksChatAssistantMessage(content=Be brief)"), history(id))
        ask(id, "hi")
        awaitTitle(id)
        // On an existing chat the id is kept, but the whole history is replaced by the new prompt
        // and the chat's name reads as null afterwards.
        assertEquals(id, chat.setSystemPrompt(ChatSetSystemPromptParams(id, "Be long")).get().chatId)
        assertEquals(listOf("TasksChatAssistantMessage(content=Be long)"), history(id))
        assertEquals(null, names()[id])
    }

    @Test
    fun sendMessageStreamsAnswerAndTitlesNewChat() {
        val (id, text) = ask(null, "hello chat jobs one two three")
        assertEquals("You said: hello chat jobs one two three", text)
        assertEquals(
            listOf(
                "TasksChatUserMessage(content=hello chat jobs one two three)",
                "TasksChatAssistantMessage(content=You said: hello chat jobs one two three)",
            ),
            history(id),
        )
        awaitTitle(id)
        // The title is the first five words of the opening message: "hello chat jobs one two
        // three" becomes "hello chat jobs one two".
        assertEquals("hello chat jobs one two", h.client.titles.last { it["chatId"].asString == id }["newName"].asString)
        assertEquals("hello chat jobs one two", names()[id])
    }

    @Test
    fun functionCallsAnswerFromOpenFiles() {
        // The class ends on the line before val chatJobsTail, which is where the expected
        // ChatJobsKtClass text is cut.
        val kt = "fun chatJobsKtFun(x: Int): Int {\n    if (x > 0) { return 1 }\n    return 0\n}\n\nfun chatJobsKtExpr(x: Int) = x + 1\n" +
            "class ChatJobsKtClass {\n    fun a() {}\n    fun b() { }\n}\nval chatJobsTail = 2\n"
        val java = "class ChatJobsJava {\n    int chatJobsJavaMethod() {\n        if (true) { return 1; }\n" +
            "        return 0;\n    }\n    int other() { return 2; }\n}\n"
        val py = "x = 1\ndef chat_jobs_py_fun(a):\n    return a\n\nprint(x)\n"
        h.open("ChatJobsSampleKt.kt", kt)
        h.open("ChatJobsSampleJava.java", java)
        h.open("chat_jobs_sample_py.py", py)
        val ktPath = h.workspace.resolve("ChatJobsSampleKt.kt").toString()
        // Messages of the form "name {json}" are answered as "<name> returned: <result>", so the
        // function and its arguments are set by the text.
        fun obj(name: String, type: String) = "get_object {\"entityName\": \"$name\", \"entityType\": \"$type\"}"
        // Each case holds the message, the expected answer and the reported results; null stands
        // for ["Found", the answer's part after "returned: "]. A partial name such as
        // ChatJobsSampleK still finds the file, and a missing entity is reported as Not found with
        // its name and type.
        val cases = listOf(
            Triple("get_file {\"filename\": \"ChatJobsSampleK\"}", "get_file returned: $kt", listOf("Found", ktPath)),
            Triple(obj("chatJobsKtFun", "FUNCTION"), "get_object returned: " + kt.substringBefore("\n\n"), null),
            Triple(obj("chatJobsKtExpr", "FUNCTION"), "get_object returned: fun chatJobsKtExpr(x: Int) = x + 1", null),
            Triple(obj("ChatJobsKtClass", "CLASS"), "get_object returned: " + kt.substring(kt.indexOf("class"), kt.indexOf("\nval")), null),
            Triple(obj("chatJobsJavaMethod", "FUNCTION"), "get_object returned: " + java.substring(java.indexOf("int"), java.indexOf("\n    int other")), null),
            Triple(obj("chat_jobs_py_fun", "FUNCTION"), "get_object returned: " + py.substring(6, py.indexOf("\n\nprint")), null),
            Triple("get_file {\"filename\": \"ChatJobsNoSuch\"}", "get_file returned: File ChatJobsNoSuch not found.", listOf("Not found", "ChatJobsNoSuch")),
            Triple(obj("chatJobsNoSuch", "CLASS"), "get_object returned: Entity 'chatJobsNoSuch' of type 'CLASS' not found", listOf("Not found", "chatJobsNoSuch", "CLASS")),
            Triple("get_current_code {}", "get_current_code returned: val current = 1", listOf("val current = 1")),
        )
        // All cases run in one chat, with later asks reusing the id returned by the first.
        var chatId: String? = null
        for ((message, expected, results) in cases) {
            val (id, text) = ask(chatId, message)
            chatId = id
            assertEquals(expected, text)
            // The report for this case's call is taken to be the last one received.
            val reported = h.client.functionResults.last()
            assertEquals(message.substringBefore(" "), reported["functionName"].asString)
            val found = listOf("Found", expected.substringAfter("returned: "))
            assertEquals(results ?: found, reported["functionResults"].asJsonArray.map { it.asString })
        }
    }

    @Test
    fun historyRenameDuplicateDelete() {
        val id = chat.setSystemPrompt(ChatSetSystemPromptParams(null, "P")).get().chatId
        ask(id, "first")
        awaitTitle(id)
        // The copy starts with the original's history, and sending to it leaves the original
        // untouched, as the two histories below show.
        val copy = chat.duplicateChat(ChatDuplicateParams(id)).get()
        assertTrue(copy.success)
        ask(copy.chatId, "second")
        val original = listOf(
            "TasksChatAssistantMessage(content=P)",
            "TasksChatUserMessage(content=first)",
            "TasksChatAssistantMessage(content=You said: first)",
        )
        assertEquals(original, history(id))
        assertEquals(
            original + listOf("TasksChatUserMessage(content=second)", "TasksChatAssistantMessage(content=You said: second)"),
            history(copy.chatId!!),
        )
        assertTrue(chat.renameChat(ChatRenameParams(id, "Renamed")).get().success)
        assertEquals("Renamed", names()[id])
        assertTrue(chat.deleteChat(ChatDeleteParams(id)).get().success)
        // Deleting the same chat again reports success false.
        assertEquals(false, chat.deleteChat(ChatDeleteParams(id)).get().success)
        // Deleting the original leaves the copy in place.
        assertTrue(id !in names() && copy.chatId in names())
    }

    @Test
    fun sendMessageWithoutTokenIsUnauthorized() {
        // Without a token, sendMessage fails; get raises ExecutionException around a
        // ResponseErrorException whose message is Unauthorized, and no chat is listed afterwards.
        LspHarness(token = null).use { noToken ->
            val error = assertThrows(ExecutionException::class.java) {
                noToken.server.chat.sendMessage(ChatSendMessageParams(null, "hi")).get()
            }
            assertEquals("Unauthorized", (error.cause as ResponseErrorException).message)
            assertEquals(emptyMap<String, String?>(), noToken.server.chat.getAllChatIdsAndNames().get().chatIdsAndNames)
        }
    }
}
