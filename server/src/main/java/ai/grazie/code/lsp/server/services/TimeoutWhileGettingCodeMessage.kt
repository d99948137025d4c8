/*
 * Supplies a fixed timeout text as a no-argument function, wherever a () -> String message is
 * accepted.
 */
package ai.grazie.code.lsp.server.services

internal object TimeoutWhileGettingCodeMessage : () -> String {
  override fun invoke(): String = "Timeout while getting current code from client"
}
