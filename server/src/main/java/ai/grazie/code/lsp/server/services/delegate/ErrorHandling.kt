/*
 * Wraps the server's service objects in java.lang.reflect.Proxy instances that convert failures
 * into ResponseErrorException. Each public extension picks the interface to proxy and defers to
 * the private generic version. That version routes both thrown exceptions and failed futures
 * through toResponseError. toResponseError unwraps the cause and logs it. It then keeps an
 * existing ResponseErrorException unchanged or wraps any other failure as an InternalError.
 */
package ai.grazie.code.lsp.server.services.delegate

import ai.grazie.code.lsp.server.features.CancellationHandler
import ai.grazie.code.lsp.server.features.ConnectableChatService
import ai.grazie.code.lsp.server.features.ConnectableCodeService
import ai.grazie.code.lsp.server.features.ConnectableDataService
import ai.grazie.code.lsp.server.features.ConnectableVcsService
import ai.grazie.code.lsp.server.features.EnrichedTextDocumentService
import ai.grazie.utils.mpp.LoggerFactory

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode

private val logger = LoggerFactory.create("ai.grazie.code.lsp.server.services.delegate")

fun EnrichedTextDocumentService.withErrorHandling(): EnrichedTextDocumentService =
    withErrorHandling(EnrichedTextDocumentService::class.java)

fun ConnectableVcsService.withErrorHandling(): ConnectableVcsService = withErrorHandling(ConnectableVcsService::class.java)

fun ConnectableChatService.withErrorHandling(): ConnectableChatService = withErrorHandling(ConnectableChatService::class.java)

fun ConnectableCodeService.withErrorHandling(): ConnectableCodeService = withErrorHandling(ConnectableCodeService::class.java)

fun ConnectableDataService.withErrorHandling(): ConnectableDataService = withErrorHandling(ConnectableDataService::class.java)

fun CancellationHandler.withErrorHandling(): CancellationHandler = withErrorHandling(CancellationHandler::class.java)

/**
 * The service seen through the given interface, where a failure inside a request, thrown or in the
 * answered future, becomes a JSON-RPC error with its message and is logged. A failing
 * notification is only logged.
 */
private fun <T : Any> T.withErrorHandling(type: Class<T>): T = type.cast(
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        val result = try {
            // Reflection wraps whatever the service throws in InvocationTargetException, which is
            // why only that exception is caught. args is null for methods without parameters,
            // hence orEmpty.
            method.invoke(this, *args.orEmpty())
        } catch (e: InvocationTargetException) {
            val error = toResponseError(method.name, e.targetException)
            // A method that answers a future gets a failed future, so the client receives an error
            // response; otherwise null is returned.
            if (method.returnType == CompletableFuture::class.java) return@newProxyInstance CompletableFuture.failedFuture<Any>(error)
            return@newProxyInstance null
        }
        // A new future is returned instead of result itself, so a failure that completes later is
        // also mapped before lsp4j sees it.
        if (result is CompletableFuture<*>) {
            CompletableFuture<Any?>().also { answer ->
                result.whenComplete { value, error ->
                    if (error == null) answer.complete(value) else answer.completeExceptionally(toResponseError(method.name, error))
                }
            }
        } else {
            result
        }
    }
)

private fun toResponseError(methodName: String, error: Throwable): ResponseErrorException {
    // Futures report failures wrapped in CompletionException, so a CompletionException around
    // IllegalStateException("boom") is unwrapped and yields the message boom.
    val cause = if (error is CompletionException) error.cause ?: error else error
    logger.error { "$methodName failed: $cause" }
    // A ResponseErrorException keeps its own code and message; for other failures a null message
    // falls back to toString.
    return cause as? ResponseErrorException
        ?: ResponseErrorException(ResponseError(ResponseErrorCode.InternalError, cause.message ?: cause.toString(), null))
}
