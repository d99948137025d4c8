/*
 * Runs one StreamingChunkBlock inside withStreamingErrorHandling, giving it the service client,
 * the request id string, the service's streaming method and the chat id as text. The flags,
 * function-call list, message history and result builder are mutable objects passed straight
 * through, so any changes the chunk step makes stay visible to the caller holding the same
 * objects.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.withStreamingErrorHandling
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import java.util.UUID
import kotlin.jvm.internal.Ref

internal class StreamingRequestBlock(
    private val service: CodeEngineChatService,
    private val uuidAsString: String,
    private val chatId: UUID,
    private val encounteredText: Ref.BooleanRef,
    private val encounteredFunctionCall: Ref.BooleanRef,
    private val functions: List<String>?,
    private val chatClient: SuspendableAPIGatewayClient,
    private val possibleFunction: MutableList<TaskStreamFunctionCall>,
    private val messageHistory: MutableList<TasksChatMessage>,
    private val resultMessage: StringBuilder,
) {
    suspend operator fun invoke() {
        withStreamingErrorHandling(
            service.client,
            uuidAsString,
            service.streamingMethod,
            chatId.toString(),
        ) {
            StreamingChunkBlock(
                encounteredText,
                encounteredFunctionCall,
                functions,
                chatClient,
                possibleFunction,
                service,
                uuidAsString,
                messageHistory,
                resultMessage
            )()
        }
    }
}
