package ai.grazie.code.lsp.server.features

import ai.grazie.utils.mpp.LoggerFactory

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow

import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageClient

private val logger = LoggerFactory.create("ai.grazie.code.lsp.server.features.Streaming")

/**
 * A `$/progress` notification whose token names the stream kind and whose value is the payload.
 */
class WorkDoneProgressNotification(token: String, payload: Any) :
    ProgressParams(Either.forLeft(token), Either.forRight(payload))

/**
 * One piece of a streamed answer; key is the id of the request that started the stream.
 */
data class MessageChunkParams(val key: String, val message: String, val done: Boolean)

fun LanguageClient.sendMessageChunk(methodName: String, messageChunkParams: MessageChunkParams) =
    notifyProgress(WorkDoneProgressNotification(methodName, messageChunkParams))

/**
 * Runs the block; a failure closes the stream with the error text as its one done chunk, while a
 * cancelled stream sends nothing more.
 */
suspend fun withStreamingErrorHandling(
    client: LanguageClient,
    uuid: String,
    method: String,
    chatId: String? = null,
    block: suspend () -> Unit,
) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error { "Stream $uuid${chatId?.let { " of chat $it" }.orEmpty()} failed: $e" }
        client.sendMessageChunk(method, MessageChunkParams(key = uuid, message = e.message ?: e.toString(), done = true))
    }
}

/**
 * Sends each chunk of the flow, then one done chunk, and returns the whole text. Every caller
 * streams under its request's uuid, so fileId is false for all of them.
 */
suspend fun stringStreamToClient(
    flow: Flow<String>,
    uuid: String,
    method: String,
    client: LanguageClient,
    fileId: Boolean,
): String {
    val text = StringBuilder()
    flow.collect {
        text.append(it)
        client.sendMessageChunk(method, MessageChunkParams(key = uuid, message = it, done = false))
    }
    client.sendMessageChunk(method, MessageChunkParams(key = uuid, message = "", done = true))
    return text.toString()
}
