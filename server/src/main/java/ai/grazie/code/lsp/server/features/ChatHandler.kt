/*
 * Declares the JSON-RPC requests a client can send to manage chats: sending a message, setting the
 * system prompt, reading history, deleting, listing, renaming and duplicating. Each returns a
 * CompletableFuture, so the server may answer asynchronously.
 */
package ai.grazie.code.lsp.server.features

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment

/**
 * lsp4j joins the segment and each request name with a slash, so clients send methods such as
 * chat/sendMessage or chat/delete.
 */
@JsonSegment(CHAT_PREFIX)
interface ChatHandler {
    @JsonRequest(CHAT_SEND_MESSAGE)
    fun sendMessage(params: ChatSendMessageParams): CompletableFuture<StreamingResponseWithChatId>

    @JsonRequest(CHAT_SET_SYSTEM_PROMPT)
    fun setSystemPrompt(params: ChatSetSystemPromptParams): CompletableFuture<ChatSetSystemPromptResult>

    @JsonRequest(CHAT_GET_HISTORY)
    fun getChatHistory(params: ChatHistoryParams): CompletableFuture<ChatHistoryResult>

    @JsonRequest(CHAT_DELETE)
    fun deleteChat(params: ChatDeleteParams): CompletableFuture<ChatDeleteResult>

    @JsonRequest(CHAT_GET_ALL_IDS_AND_NAMES)
    fun getAllChatIdsAndNames(): CompletableFuture<ChatIdsAndNamesResult>

    @JsonRequest(CHAT_RENAME)
    fun renameChat(params: ChatRenameParams): CompletableFuture<ChatRenameResult>

    @JsonRequest(CHAT_DUPLICATE)
    fun duplicateChat(params: ChatDuplicateParams): CompletableFuture<ChatDuplicateResult>
}

/**
 * These must be compile-time constants because annotation arguments use them, and changing a value
 * changes the method name clients must send.
 */
const val CHAT_PREFIX = "chat"
const val CHAT_SEND_MESSAGE = "sendMessage"
const val CHAT_SET_SYSTEM_PROMPT = "setSystemPrompt"
const val CHAT_GET_HISTORY = "getHistory"
const val CHAT_DELETE = "delete"
const val CHAT_GET_ALL_IDS_AND_NAMES = "getAllIdsAndNames"
const val CHAT_RENAME = "rename"
const val CHAT_DUPLICATE = "duplicate"
