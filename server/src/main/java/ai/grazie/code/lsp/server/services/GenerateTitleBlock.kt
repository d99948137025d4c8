/*
 * Asks the service to generate and set a chat's title; invoking with a null chatId throws
 * NullPointerException.
 */
package ai.grazie.code.lsp.server.services

import java.util.UUID

internal class GenerateTitleBlock(
    private val service: CodeEngineChatService,
    private val chatId: UUID?,
) {
    suspend operator fun invoke() = service.generateAndSetTitle(chatId!!)
}
