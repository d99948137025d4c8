/*
 * Keeps chats in memory in a map keyed by UUID and serves the LSP chat requests: sending a
 * message, setting a system prompt, and reading, deleting, renaming, duplicating and listing
 * chats. connect must run before anything that touches client or server, because both are
 * lateinit. sendMessage appends the user message to the chat's own history list and launches a
 * cancellable coroutine that runs StreamingRequestBlock on that same list. When the coroutine
 * completes, OnCompletionHandler gets the new-chat flag, and generateAndSetTitle can then stream a
 * title and notify the client. Function calls streamed by the model are grouped by
 * collectFunctionCalls and answered by respondToFunctionCall, which reads a file or an object or
 * asks the client for its current code.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.ChangeTitleNotificationParams
import ai.grazie.code.lsp.server.features.ChatDeleteParams
import ai.grazie.code.lsp.server.features.ChatDeleteResult
import ai.grazie.code.lsp.server.features.ChatDuplicateParams
import ai.grazie.code.lsp.server.features.ChatDuplicateResult
import ai.grazie.code.lsp.server.features.ChatHistoryParams
import ai.grazie.code.lsp.server.features.ChatHistoryResult
import ai.grazie.code.lsp.server.features.ChatIdsAndNamesResult
import ai.grazie.code.lsp.server.features.ChatRenameParams
import ai.grazie.code.lsp.server.features.ChatRenameResult
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptParams
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptResult
import ai.grazie.code.lsp.server.features.ConnectableChatService
import ai.grazie.code.lsp.server.features.LLMFunctionResultNotificationParams
import ai.grazie.code.lsp.server.features.StreamingResponseWithChatId
import ai.grazie.code.lsp.server.features.WorkDoneProgressNotification
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.library.v2.chat.TasksChatAssistantMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.grazie.model.task.library.v2.chat.TasksChatUserMessage
import ai.grazie.model.task.library.v2.text.TextGenerateChatTitleTask
import ai.grazie.utils.mpp.LoggerFactory

import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser

import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.services.LanguageClient

class CodeEngineChatService(
    private val clients: Clients,
    private val coroutineManager: CancellableCoroutineManager,
) : ConnectableChatService {
    /**
     * Set only by connect, so reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var client: LanguageClient
    private lateinit var server: LanguageServer

    /**
     * chatName stays null until a title is generated or the chat is renamed. When history starts
     * with an assistant message, that message is the system prompt stored by setSystemPrompt.
     */
    private data class Chat(
        val chatName: String?,
        val history: MutableList<TasksChatMessage>,
    )

    internal val streamingMethod = "chat/messageChunk"
    /**
     * Used as the progress token of a WorkDoneProgressNotification, not as a JSON-RPC method name.
     */
    private val llmFunctionNotificationMethod = "chat/LLMFunctionNotification"
    private val changeTitleNotificationMethod = "chat/changeTitleNotification"

    /**
     * Read and written both by the request handlers and by the streaming and title coroutines.
     */
    private val chats = mutableMapOf<UUID, Chat>()

    private val titleFeature: TextGenerateChatTitleTask = TextGenerateChatTitleTask

    /**
     * Passed to every streaming request, and respondToFunctionCall dispatches on exactly these
     * three names.
     */
    private val functions = listOf(
        "get_file",
        "get_current_code",
        "get_object",
    )

    /**
     * Picks a parser by language, so Kotlin, Java and Python files can be parsed into syntax
     * nodes.
     */
    internal val syntaxNodeProvider = CachedSyntaxNodeProvider<Path, Path>(
        languageProvider = JVMLanguageProvider,
        documentProvider = JVMDocumentProvider,
        parsers = mapOf(
            Language.kotlin to KotlinPsiParser(),
            Language.java to JavaPsiParser(),
            Language.python to PythonPsiParser(),
        )
    )

    companion object {
        internal val logger = LoggerFactory.create(CodeEngineChatService::class.qualifiedName!!)

        // Skips the add when no name has been seen yet or no content has been gathered, so a
        // nameless call or one with empty content yields no message.
        private fun addFunctionCall(
            functions: ArrayList<TasksChatFunctionCallMessage>,
            name: String?,
            content: StringBuilder
        ) {
            if (name != null && content.isNotEmpty()) {
                functions.add(
                    TasksChatFunctionCallMessage(
                        functionName = name,
                        content = content.toString()
                    )
                )
            }
        }
    }

    override fun connect(client: LanguageClient, server: LanguageServer?) {
        this.client = client
        // Throws NullPointerException when no server is passed.
        this.server = server!!
    }

    override fun sendMessage(params: ChatSendMessageParams): CompletableFuture<StreamingResponseWithChatId> {
        // Without a chat client, the request fails at once and no chat is created or changed.
        val chatClient = clients.chatClient.get()
            ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

        val requestId = UUID.randomUUID().toString()

        // A missing chatId starts a new chat. A malformed one makes UUID.fromString throw
        // IllegalArgumentException.
        val chatId = params.chatId?.let { UUID.fromString(it) } ?: UUID.randomUUID()
        val chat = chats.getOrPut(chatId) { Chat(null, mutableListOf()) }
        val messageHistory = chat.history

        // True for an empty chat or one holding only a system prompt. For example, right after
        // setSystemPrompt the history is [assistant prompt], so the flag is true. After one full
        // exchange it is false.
        val newChatFlag = messageHistory.isEmpty() ||
                messageHistory.size == 1 && messageHistory.first() is TasksChatAssistantMessage
        // Added before the launch so that the streaming block sees this message, since the block
        // receives the stored list itself, not a copy.
        messageHistory.add(TasksChatUserMessage(content = params.message))


        // The request id is the job key, so cancelling this request stops the streaming coroutine.
        // A chat gets its title once its first user message has been handled.
        coroutineManager.launchCancellable(UUID.fromString(requestId)) {
            // Each request gets fresh flags, a fresh list and a fresh builder. Only the history is
            // shared with the stored chat.
            StreamingRequestBlock(
                this@CodeEngineChatService,
                requestId,
                chatId,
                Ref.BooleanRef(),
                Ref.BooleanRef(),
                functions,
                chatClient,
                mutableListOf(),
                messageHistory,
                StringBuilder(),
            )()
        }.invokeOnCompletion(OnCompletionHandler(newChatFlag, this, chatId))

        // Returns before streaming finishes, and the client uses these ids to match the chunks
        // that arrive later.
        return CompletableFuture.completedFuture(
            StreamingResponseWithChatId(
                id = requestId,
                chatId = chatId.toString()
            )
        )
    }

    override fun setSystemPrompt(params: ChatSetSystemPromptParams): CompletableFuture<ChatSetSystemPromptResult> {
        val chatId = params.chatId?.let { UUID.fromString(it) } ?: UUID.randomUUID()

        // Replaces any chat already under this id, dropping its history and name. The prompt
        // becomes the first history entry, stored as an assistant message.
        chats[chatId] = Chat(null, mutableListOf(TasksChatAssistantMessage(params.prompt)))

        return CompletableFuture.completedFuture(ChatSetSystemPromptResult(chatId = chatId.toString()))
    }

    override fun getChatHistory(params: ChatHistoryParams): CompletableFuture<ChatHistoryResult> {
        // An unknown id gives an empty history, not an error. Messages are rendered with toString.
        val chatId = UUID.fromString(params.chatId)

        val chat = chats[chatId]
        val history = chat?.history?.map { it.toString() } ?: emptyList()

        return CompletableFuture.completedFuture(ChatHistoryResult(history = history))
    }

    override fun deleteChat(params: ChatDeleteParams): CompletableFuture<ChatDeleteResult> {
        val chatId = UUID.fromString(params.chatId)

        // Returns false when the id was not present.
        val success = chats.remove(chatId) != null
        return CompletableFuture.completedFuture(ChatDeleteResult(success = success))
    }

    override fun getAllChatIdsAndNames(): CompletableFuture<ChatIdsAndNamesResult> {
        return CompletableFuture.completedFuture(
            ChatIdsAndNamesResult(
                chatIdsAndNames = toUuidStringChatNameMap(chats)
            )
        )
    }

    override fun renameChat(params: ChatRenameParams): CompletableFuture<ChatRenameResult> {
        val chatId = UUID.fromString(params.chatId)

        // Removes the chat and puts it back as a copy, because Chat is immutable apart from its
        // history list. An unknown id leaves the map unchanged and reports false.
        val chat = chats.remove(chatId)
        val success = chat?.let {
            chats[chatId] = it.copy(chatName = params.newName)
            true
        } ?: false

        return CompletableFuture.completedFuture(
            ChatRenameResult(success)
        )
    }

    override fun duplicateChat(params: ChatDuplicateParams): CompletableFuture<ChatDuplicateResult> {
        val chatId = UUID.fromString(params.chatId)
        val chatCopyId = UUID.randomUUID()

        val chat = chats[chatId]
        val success = chat?.let {
            // The new chat gets a fresh random id and a copied history list, so later messages to
            // either chat stay separate. The name is carried over.
            chats[chatCopyId] = it.copy(history = it.history.toMutableList())
            chats[chatCopyId] != null
        } ?: false

        return CompletableFuture.completedFuture(
            ChatDuplicateResult(
                success = success,
                chatId = if (success) chatCopyId.toString() else null
            )
        )
    }

    private fun toUuidStringChatNameMap(chats: Map<UUID, Chat>): Map<String, String?> =
        chats.mapKeys { it.key.toString() }.mapValues { it.value.chatName }

    /**
     * Keeps only user and assistant messages. Function call and response messages are left out of
     * the built chat.
     */
    private fun toLLMChat(messages: List<TasksChatMessage>): LLMChat = LLMChat.Builder()
        .apply {
            messages.forEach {
                when (it) {
                    is TasksChatUserMessage -> { user(it.content) }
                    is TasksChatAssistantMessage -> { assistant(it.content) }
                    else -> {}
                }
            }
        }
        .build()

    /**
     * Drops the leading system prompt. For example, [assistant "prompt", user "hi"] becomes a chat
     * with only user "hi".
     */
    private fun toLLMChatWithoutSystemPrompt(messages: List<TasksChatMessage>) =
        if (messages.isNotEmpty() && messages.first() is TasksChatAssistantMessage) {
            toLLMChat(messages.subList(1, messages.size))
        } else {
            toLLMChat(messages)
        }

    /**
     * A chunk with a non-empty name ends the current call and starts a new one, and nameless
     * chunks add to its content. For example, (get_file, "ab"), (null, "c"), (get_object, "d")
     * gives get_file with "abc" and get_object with "d". Content that arrives before any name is
     * discarded.
     */
    internal suspend fun collectFunctionCalls(flow: Flow<TaskStreamFunctionCall>): List<TasksChatFunctionCallMessage> {
        var name: String? = null
        val content = StringBuilder()

        val functions = ArrayList<TasksChatFunctionCallMessage>()

        flow.collect {
            if (!it.name.isNullOrEmpty()) {
                addFunctionCall(functions, name, content)
                // Cleared before the new chunk's own content is appended below, so that content
                // belongs to the new call.
                content.clear()

                name = it.name
            }
            content.append(it.content)
        }

        // Flushes the last call, which no later name chunk would close.
        addFunctionCall(functions, name, content)

        return functions
    }

    internal fun respondToFunctionCall(call: TasksChatFunctionCallMessage): TasksChatFunctionResponseMessage {
        logger.info(FunctionCallLogMessage(call))

        // The call's raw content is handed on as the argument, so get_file and get_object receive
        // whatever text the model streamed.
        val executionResults = when (call.functionName) {
            "get_file" -> {
                getResolvedFileContents(jsonFileName = call.content)
            }

            "get_current_code" -> {
                getCodeFromClient()
            }

            "get_object" -> {
                getObject(jsonEntityName = call.content)
            }

            else -> error("Unsupported function call: ${call.functionName}")
        }

        return TasksChatFunctionResponseMessage(
            functionName = call.functionName,
            content = executionResults,
        )
    }

    /**
     * runBlocking holds the calling thread until the suspend lookup returns.
     */
    private fun getResolvedFileContents(
        jsonFileName: String,
    ): String = runBlocking {
        getResolvedFileContentsSuspend(jsonFileName)
    }

    private fun getObject(
        jsonEntityName: String,
    ): String = runBlocking {
        getObjectSuspend(jsonEntityName)
    }

    private fun getCodeFromClient(): String {
        // Waits at most five seconds. A timeout or any other failure becomes error text that is
        // returned to the model instead of being thrown.
        val result = server.clientService.currentCode
            .orTimeout(5, TimeUnit.SECONDS)
            .exceptionally { throwable: Throwable ->
                when (throwable) {
                    is TimeoutException -> {
                        logger.error(TimeoutWhileGettingCodeMessage)
                        "Error: Timeout while retrieving current code"
                    }

                    else -> {
                        logger.error(ErrorGettingCodeMessage)
                        "Error retrieving current code: ${throwable.message}"
                    }
                }
            }
            .get()

        // The client is notified even when the result is error text.
        sendLLMFunctionResultNotification(
            client = client,
            LLMFunctionResultNotificationParams(
                functionName = "get_current_code",
                functionResults = listOf(result)
            )
        )

        return result
    }

    /**
     * If the chat is deleted before this starts or while the title streams, only a warning is
     * logged.
     */
    internal suspend fun generateAndSetTitle(chatId: UUID) {
        // Without a chat client, only a warning is logged and no title is made.
        val chatClient = clients.chatClient.get()
        if (chatClient == null) {
            logger.warning { generateAndSetTitleNoClientMessage() }
            return
        }

        // The title is generated from the conversation without its system prompt. A chat missing
        // at this point makes the method return after the warning.
        val task = titleFeature.default(
            toLLMChatWithoutSystemPrompt(
                chats[chatId]?.history ?: return logger.warning { generateAndSetTitleMissingChatMessage() }
            )
        )
        val title = StringBuilder("")

        // Only text chunks form the title, and any other stream data is ignored.
        chatClient.tasksWithStreamData()
            .execute(task)
            .collect {
                when (it) {
                    is TaskStreamText -> {
                        title.append(it.content)
                    }

                    else -> {}
                }
            }

        // Checks again after streaming, so a chat deleted in the meantime is not recreated. The
        // copy keeps the same history list, so messages added during streaming are kept.
        val chat = chats.remove(chatId)
        if (chat == null) {
            logger.warning { generateAndSetTitleMissingChatMessage() }
        } else {
            chats[chatId] = chat.copy(chatName = title.toString())

            val parameters = ChangeTitleNotificationParams(
                chatId = chatId.toString(),
                newName = title.toString()
            )

            (client as? Endpoint)
                ?.let {
                    sendTitleChangeNotification(it, parameters)
                }
                ?: logger.info { generateAndSetTitleNotSentMessage() }

            logger.info { generateAndSetTitleSentMessage() }

        }
    }

    internal fun sendLLMFunctionResultNotification(
        client: LanguageClient,
        params: LLMFunctionResultNotificationParams
    ) {
        // The payload goes out as a progress notification whose token is the notification name.
        client.notifyProgress(
            WorkDoneProgressNotification(
                token = llmFunctionNotificationMethod,
                payload = params
            )
        )
    }

    private fun sendTitleChangeNotification(
        endpoint: Endpoint,
        params: ChangeTitleNotificationParams,
    ) {
        // Sent as a JSON-RPC notification, so no reply is awaited.
        endpoint.notify(changeTitleNotificationMethod, params)
    }
}

/**
 * Message builders for the warnings and info logs of generateAndSetTitle.
 */
private fun generateAndSetTitleNoClientMessage() = "No chat client, so no title is generated"

private fun generateAndSetTitleMissingChatMessage() = "The chat was deleted before its title was set"

private fun generateAndSetTitleNotSentMessage() = "The client is no endpoint, so the title change is not sent"

private fun generateAndSetTitleSentMessage() = "Chat title generated"
