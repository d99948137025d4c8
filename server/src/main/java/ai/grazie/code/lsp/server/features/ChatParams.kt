/*
 * Data classes for the parameters and results of the chat requests and notifications.
 */
package ai.grazie.code.lsp.server.features

/**
 * A null chatId starts a new chat.
 */
data class ChatSendMessageParams(val chatId: String?, val message: String)

data class StreamingResponseWithChatId(val id: String, val chatId: String)

data class ChatSetSystemPromptParams(val chatId: String?, val prompt: String)

data class ChatSetSystemPromptResult(val chatId: String)

data class ChatHistoryParams(val chatId: String)

data class ChatHistoryResult(val history: List<String>)

data class ChatDeleteParams(val chatId: String)

data class ChatDeleteResult(val success: Boolean)

/**
 * Maps each chat id to its name; a name can be null.
 */
data class ChatIdsAndNamesResult(val chatIdsAndNames: Map<String, String?>)

data class ChatRenameParams(val chatId: String, val newName: String)

data class ChatRenameResult(val success: Boolean)

data class ChatDuplicateParams(val chatId: String)

/**
 * chatId is nullable, so check success before using it.
 */
data class ChatDuplicateResult(val success: Boolean, val chatId: String?)

data class ChangeTitleNotificationParams(val chatId: String, val newName: String)

data class LLMFunctionResultNotificationParams(val functionName: String, val functionResults: List<String>)
