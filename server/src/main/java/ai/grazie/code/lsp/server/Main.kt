/*
 * Runs the language server over standard input and output and blocks the main thread until message
 * listening ends.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.server.LanguageServer
import org.eclipse.lsp4j.launch.LSPLauncher

fun main() {
    val server = LanguageServer()
    val launcher = LSPLauncher.createServerLauncher(server, System.`in`, System.out)
    val client = launcher.remoteProxy
    // The server gets the client proxy before listening starts, so it can send messages back from
    // the first request.
    server.connect(client)
    launcher.startListening().get()
}
