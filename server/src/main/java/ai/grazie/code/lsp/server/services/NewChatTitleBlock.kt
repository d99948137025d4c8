/*
 * Runs title generation only for new chats, timed under NewChatTitleLabel by the service's shared
 * logger.
 */
package ai.grazie.code.lsp.server.services

import java.util.UUID

internal class NewChatTitleBlock(
    private val newChatFlag: Boolean,
    private val service: CodeEngineChatService,
    private val chatId: UUID?,
) {
    suspend operator fun invoke() {
        // When false, nothing runs, so a null chatId is never dereferenced.
        if (newChatFlag) {
            CodeEngineChatService.logger.withTimer(NewChatTitleLabel) {
                GenerateTitleBlock(service, chatId)()
            }
        }
    }
}
