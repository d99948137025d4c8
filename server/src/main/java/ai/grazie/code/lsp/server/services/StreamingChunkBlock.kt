package ai.grazie.code.lsp.server.services

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.library.v2.chat.TasksChatMessage

import kotlin.jvm.internal.Ref

/**
 * Runs the rounds of one chat answer on the chat's own history list, so the messages they add stay
 * in the chat.
 */
internal class StreamingChunkBlock(
    private val encounteredText: Ref.BooleanRef,
    private val encounteredFunctionCall: Ref.BooleanRef,
    private val functions: List<String>?,
    private val chatClient: SuspendableAPIGatewayClient,
    private val possibleFunction: MutableList<TaskStreamFunctionCall>,
    private val service: CodeEngineChatService,
    private val uuidAsString: String,
    private val messageHistory: MutableList<TasksChatMessage>,
    private val resultMessage: StringBuilder,
) {
    suspend operator fun invoke(): Boolean = sendMessageRound(
        encounteredText,
        encounteredFunctionCall,
        functions.orEmpty(),
        chatClient,
        possibleFunction,
        service,
        uuidAsString,
        messageHistory,
        resultMessage
    )
}
