/*
 * Completion callback that blocks the calling thread until the new-chat title step finishes.
 */
package ai.grazie.code.lsp.server.services

import java.util.UUID
import kotlinx.coroutines.runBlocking

internal class OnCompletionHandler(
    private val newChatFlag: Boolean,
    private val service: CodeEngineChatService,
    private val chatId: UUID?,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // runBlocking lets this non-suspending callback run the suspend title step; the cause,
        // even an error, is not consulted.
        runBlocking {
            with(NewChatTitleBlock(newChatFlag, service, chatId)) {
                invoke()
            }
        }
    }
}
