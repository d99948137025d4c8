package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.MessageChunkParams
import ai.grazie.code.lsp.server.features.sendMessageChunk
import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.data.TaskStreamExecutionMetadata
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.data.TaskStreamQuotaMetaData
import ai.grazie.model.task.data.TaskStreamText

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

/**
 * Stream collector for processing chat task stream data from server.
 */
internal class ChatStreamCollector(
    private val encounteredFunctionCall: Ref.BooleanRef,
    private val functionName: StringBuilder,
    private val functionContent: StringBuilder,
    private val encounteredText: Ref.BooleanRef,
    private val uuidAsString: String,
    private val resultMessage: StringBuilder,
    private val chatService: CodeEngineChatService
) : FlowCollector<TaskStreamData> {
    /**
     * Handles one streamed element at a time. Function-call pieces build up in the shared builders
     * across elements, text is both forwarded and kept, and metadata elements are ignored.
     */
    override suspend fun emit(value: TaskStreamData) {
        when (value) {
            // Check to see if there's any function information from the LLM (e.g. view a specific file)
            is TaskStreamFunctionCall -> {
                encounteredFunctionCall.element = true
                // Only non-empty names are appended, so chunks that carry only content leave the
                // name unchanged. Content is appended for every chunk.
                if (value.name.isNullOrEmpty().not()) {
                    functionName.append(value.name)
                }
                functionContent.append(value.content)
            }
            is TaskStreamExecutionMetadata -> {
                // Do nothing
            }
            is TaskStreamQuotaMetaData -> {
                // Do nothing
            }
            is TaskStreamText -> {
                // Set even when the content is empty, because the caller only checks whether any
                // text element arrived.
                encounteredText.element = true

                val text = value.content
                // Always sent with done = false. The single done = true signal is sent by
                // sendMessageRound after every round has finished.
                val messageChunkParameters = MessageChunkParams(
                    key = uuidAsString,
                    message = text,
                    done = false
                )

                // Save the response text to the result message
                resultMessage.append(text)

                // Send the message chunk back to the client
                chatService.client.sendMessageChunk(
                    methodName = chatService.streamingMethod,
                    messageChunkParams = messageChunkParameters
                )
            }
        }
    }
}
