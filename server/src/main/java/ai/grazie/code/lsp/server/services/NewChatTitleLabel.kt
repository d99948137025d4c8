package ai.grazie.code.lsp.server.services

/**
 * Function object for the title timer's name; the string is built only when invoked.
 */
internal object NewChatTitleLabel : () -> String {
  override fun invoke(): String = "New chat title"
}
