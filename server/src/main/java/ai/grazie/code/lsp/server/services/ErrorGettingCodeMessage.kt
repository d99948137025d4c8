/*
 * Supplies a fixed error text as a no-argument function, wherever a () -> String message is
 * accepted.
 */
package ai.grazie.code.lsp.server.services

internal object ErrorGettingCodeMessage : () -> String {
  override fun invoke(): String = "Error getting current code from client"
}
