/*
 * Service contracts that receive the language client through connect. The code service also takes
 * one language service per language. The chat service's connect also takes the language server,
 * which may be null.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.code.lsp.server.services.LanguageService

import org.eclipse.lsp4j.services.LanguageClient

interface ConnectableVcsService {
    fun connect(client: LanguageClient)
}

interface ConnectableDataService {
    fun connect(client: LanguageClient)
}

interface ConnectableCodeService : CodeHandler {
    fun connect(client: LanguageClient)

    fun addLanguageService(language: Language, service: LanguageService)
}

interface ConnectableChatService : ChatHandler {
    fun connect(client: LanguageClient, server: LanguageServer?)
}
