package ai.grazie.code.lsp.server.services

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.MessageChunkParams
import ai.grazie.code.lsp.server.features.sendMessageChunk
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.library.v2.chat.CodeAIAssistantProduct
import ai.grazie.model.task.library.v2.chat.CodeAIAssistantTask
import ai.grazie.model.task.library.v2.chat.TasksChat
import ai.grazie.model.task.library.v2.chat.TasksChatAssistantMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage

import kotlinx.coroutines.flow.asFlow

import kotlin.jvm.internal.Ref

/**
 * Send a single round of messages (a round is a group of messages that can include one or more function calls or text).
 *
 * @param encounteredText Reference to a boolean of whether the model encountered text (set to false locally)
 * @param encounteredFunctionCall Reference to a boolean of whether the model encountered a function call (set to false locally)
 * @param functions All functions that the LLM can call
 * @param chatClient Client object for the client session
 * @param possibleFunction Part of the messages received from the LLM could include a list of functions to be called (this object contains all functions to be called locally)
 * @param chatService The CodeEngineChatService object which manages all chat activity
 * @return Whether the assistant message was added to the message history
 */
internal suspend fun sendMessageRound(
    encounteredText: Ref.BooleanRef,
    encounteredFunctionCall: Ref.BooleanRef,
    functions: List<String>,
    chatClient: SuspendableAPIGatewayClient,
    possibleFunction: MutableList<TaskStreamFunctionCall>,
    chatService: CodeEngineChatService,
    uuidAsString: String,
    messageHistory: MutableList<TasksChatMessage>,
    resultMessage: StringBuilder
): Boolean {

    // Repeats while the latest response contained a function call. Each pass resends the whole
    // history, including the call/response pairs added in earlier passes. There is no cap on the
    // number of passes.
    do {
        // Reset the found text and found function values
        encounteredText.element = false
        // Reset on every pass so the loop condition reflects only the response just collected.
        encounteredFunctionCall.element = false

        // Build the chat history (what is sent to server)
        val chat = TasksChat.build {
            // The history includes the function call and response messages appended by previous
            // passes.
            messages(messageHistory)
        }

        // Build the task with the AI assistant
        val task = CodeAIAssistantTask.default(
            product = CodeAIAssistantProduct("VSCode"),
            chat = chat,
            functions = functions
        )

        // StringBuilder for function information
        val tempFunctionCallName = StringBuilder()
        // New builders for each pass keep calls from different passes apart. Within one pass, all
        // function-call chunks are concatenated into a single call.
        val tempFunctionCallContent = StringBuilder()

        // Create the custom collector to process the responses
        val collector = ChatStreamCollector(
            encounteredFunctionCall = encounteredFunctionCall,
            functionName = tempFunctionCallName,
            functionContent = tempFunctionCallContent,
            encounteredText = encounteredText,
            uuidAsString = uuidAsString,
            resultMessage = resultMessage,
            chatService = chatService
        )

        // Execute the task
        val taskResponse = chatClient
            .tasksWithStreamData()
            .execute(task)

        // Start collecting the streamed data into the collector
        taskResponse.collect(collector)

        // If we got a function call, add it to the list of (possible) functions to be called
        // (the ChatStreamCollector fills in its name and content)
        if (encounteredFunctionCall.element) {
            // One pass yields at most one call. If several call chunks carried names, those names
            // end up joined in this one name.
            val newFunction = TaskStreamFunctionCall(
                name = tempFunctionCallName.toString(),
                content = tempFunctionCallContent.toString()
            )
            // Entries already in possibleFunction when this is called are also handled in the
            // first pass.
            possibleFunction.add(newFunction)
        }

        // The LLM may return functions and plain text at the same time; log it
        if (encounteredFunctionCall.element && encounteredText.element) {
            // Any text from such a response has already been streamed to the client and appended
            // to resultMessage, which keeps accumulating across passes.
            CodeEngineChatService.logger.warning { "Got mixed response from LLM that includes both functions and text" }
        }

        // If there are any function calls to be made, this is where they'd be called
        if (possibleFunction.isNotEmpty()) {
            // Get the function calls we need to return data about
            val responses = chatService.collectFunctionCalls(possibleFunction.asFlow())

            // Go through each response and add it to the messages list
            responses
                .associateWith { chatService.respondToFunctionCall(it) }
                .forEach { (call, result) ->
                    // Add the function call and function response to the messages list so the LLM knows what context it has
                    messageHistory.add(TasksChatFunctionCallMessage(call.functionName, call.content))
                    // Each call message comes before its response, so the next request sees them
                    // paired in order.
                    messageHistory.add(TasksChatFunctionResponseMessage(result.functionName, result.content))
                }

            // Clear the function call list since we've addressed those requests
            possibleFunction.clear()
        }

    } while (encounteredFunctionCall.element)


    // Send something back saying that we're done
    val messageChunkParameters = MessageChunkParams(
        key = uuidAsString,
        message = "",
        done = true
    )
    // Send this message chunk back to the client (this is more of a signal and not an actual chunk)
    chatService.client.sendMessageChunk(
        methodName = chatService.streamingMethod,
        messageChunkParams = messageChunkParameters
    )
    // Returns whether the message was successfully added or not
    return messageHistory.add(TasksChatAssistantMessage(resultMessage.toString()))
}
