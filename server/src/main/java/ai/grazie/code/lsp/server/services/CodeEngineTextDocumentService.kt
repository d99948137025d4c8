/*
 * Tracks the text of open documents in LSPDocumentProvider's shared map from open, change and
 * close notifications. Code actions, definition lookups and the completable-position check are
 * built on that text. Language services registered per language supply the syntax handlers; a
 * language without one yields no actions, no declarations and no identifier. buildSymbolIndex
 * walks a workspace folder and stores each parseable file's declarations. definition joins that
 * index with declarations recomputed from the open documents, which replace the indexed entries
 * for the same files.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.DocumentPosition
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.insight.psi.getEndOffsetAsInt
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.lsp.server.features.CodeActionsHandler
import ai.grazie.code.lsp.server.features.EnrichedTextDocumentService
import ai.grazie.code.lsp.server.features.IsAtCompletablePositionParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.PARSEABLE_LANGUAGES
import ai.grazie.code.lsp.server.features.charsByPath
import ai.grazie.code.lsp.server.features.toCETextRange
import ai.grazie.code.lsp.server.features.toLspRange
import ai.grazie.text.TextRange

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either

class CodeEngineTextDocumentService(private val codeActionsHandler: CodeActionsHandler) : EnrichedTextDocumentService {
    /**
     * One service per language; addLanguageService replaces any earlier one.
     */
    private val languageServices = ConcurrentHashMap<Language, LanguageService>()

    /**
     * The declarations of the workspace folders' files as they were on disk at initialize, as
     * (name, location of the name) pairs by file.
     */
    private val symbolIndex = ConcurrentHashMap<Path, List<Pair<String, Location>>>()

    override fun didOpen(params: DidOpenTextDocumentParams) {
        // Opening a path again overwrites its stored text.
        LSPDocumentProvider.openedDocuments[resolveAsURItoPath(params.textDocument.uri)] = params.textDocument.text
    }

    override fun didChange(params: DidChangeTextDocumentParams) {
        // computeIfPresent ignores changes to a document that was never opened. Changes apply in
        // order, each range resolved against the text left by the previous one. For example, "abc"
        // with range 0:1–0:2 and text "X" becomes "aXc".
        LSPDocumentProvider.openedDocuments.computeIfPresent(resolveAsURItoPath(params.textDocument.uri)) { _, text ->
            params.contentChanges.fold(text) { current, change ->
                // A change without a range replaces the whole text.
                val range = change.range?.toCETextRange(current) ?: return@fold change.text
                // The range end is exclusive, matching LSP ranges.
                current.replaceRange(range.start, range.endExclusive, change.text)
            }
        }
    }

    override fun didClose(params: DidCloseTextDocumentParams) {
        // After close, reads of this path fall back to disk, and its index entries count again in
        // definition.
        LSPDocumentProvider.openedDocuments.remove(resolveAsURItoPath(params.textDocument.uri))
    }

    /**
     * Saving needs no work, because didChange already keeps the text current.
     */
    override fun didSave(params: DidSaveTextDocumentParams) {
    }

    override fun codeAction(params: CodeActionParams): CompletableFuture<List<Either<Command, CodeAction>>> {
        // Without a service for the document's language the answer is an empty list. Each action
        // is sent as the right side of Either.
        val service = languageServices[JVMLanguageProvider.language(resolveAsURItoPath(params.textDocument.uri))]
            ?: return CompletableFuture.completedFuture(emptyList())
        return CompletableFuture.completedFuture(codeActionsHandler.codeActions(params, service).map { Either.forRight(it) })
    }

    /**
     * The declarations named like the identifier at the position, in the open documents and in the
     * indexed files that are not open.
     */
    override fun definition(params: DefinitionParams): CompletableFuture<Either<MutableList<out Location>, MutableList<out LocationLink>>> {
        val path = resolveAsURItoPath(params.textDocument.uri)
        val text = runBlocking { LSPDocumentProvider.charsByPath(path) }
        // The identifier is the text of the leaf at the position. It is null when there is no
        // service, syntax handler or leaf, and then the name filter matches nothing.
        val name = languageServices[JVMLanguageProvider.language(path)]?.getSyntaxHandler()?.parse(text)
            ?.findLeaf(Documents.toOffset(toDocumentPosition(params.position), text))?.text?.toString()

        val opened = LSPDocumentProvider.openedDocuments.map { (file, content) -> declarations(file, content) }
        // Indexed entries of open files are skipped, so their on-disk declarations do not
        // duplicate those recomputed from the current text.
        val indexed = symbolIndex.filterKeys { !LSPDocumentProvider.openedDocuments.containsKey(it) }.values
        // For example, the name "foo" keeps every pair whose first element is exactly "foo", from
        // either source, and returns only their locations.
        val locations = (opened + indexed).flatten().filter { it.first == name }.map { it.second }
        return CompletableFuture.completedFuture(Either.forLeft(locations.toMutableList()))
    }

    /**
     * True where the rest of the line holds only whitespace, closing brackets, quotes or
     * semicolons; false for a document that is not open.
     */
    override fun isAtCompletablePosition(params: IsAtCompletablePositionParams): CompletableFuture<Boolean> {
        // Only open documents are checked; disk files are not read here.
        val text = LSPDocumentProvider.openedDocuments[resolveAsURItoPath(params.uri)]
            ?: return CompletableFuture.completedFuture(false)
        val offset = Documents.toOffset(toDocumentPosition(params.position), text)
        // The text from the offset to the line break. For "foo()\n", offset 3 gives "()", whose
        // "(" makes the result false, while offset 4 gives ")" and true; at a line end the empty
        // rest gives true.
        val restOfLine = text.substring(offset).substringBefore('\n')
        return CompletableFuture.completedFuture(restOfLine.all { it.isWhitespace() || it in ")]}>\"'`;" })
    }

    override fun buildSymbolIndex(workspaceFolder: WorkspaceFolder) {
        // Files.walk descends the whole folder, and use closes the stream. Rerunning replaces the
        // entries of files it finds but keeps entries for files that no longer exist.
        Files.walk(resolveAsURItoPath(workspaceFolder.uri)).use { files ->
            files.filter { Files.isRegularFile(it) && JVMLanguageProvider.language(it) in PARSEABLE_LANGUAGES }
                .forEach { symbolIndex[it] = declarations(it, Files.readString(it)) }
        }
    }

    override fun addLanguageService(language: Language, service: LanguageService) {
        languageServices[language] = service
    }

    private fun declarations(file: Path, text: CharSequence): List<Pair<String, Location>> {
        val syntaxHandler = languageServices[JVMLanguageProvider.language(file)]?.getSyntaxHandler() ?: return emptyList()
        return with(syntaxHandler) {
            // Breadth-first: each level holds the children of every node in the level before.
            // ifEmpty stops the sequence at the first empty level, so declarations come by depth,
            // not in text order.
            generateSequence(listOf(parse(text))) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
                .filter { it.isDeclaration() }
                .mapNotNull { it.getIdentifierNode() }
                .map {
                    // The identifier node's offsets are converted to an LSP range against the same
                    // text that was parsed.
                    val range = TextRange(it.getStartOffsetAsInt(), it.getEndOffsetAsInt()).toLspRange(text)
                    it.text.toString() to Location(file.toUri().toString(), range)
                }
                .toList()
        }
    }

    companion object {
        fun toLspPosition(position: DocumentPosition?): Position {
            // Converting an offset past the document's end gives null, which this turns into an
            // IllegalArgumentException.
            requireNotNull(position) { "Offset past the end of the document" }
            return Position(position.line, position.column)
        }

        /**
         * line and character are copied unchanged; character becomes the column.
         */
        fun toDocumentPosition(position: Position): DocumentPosition = DocumentPosition(position.line, position.character)

        /**
         * The URI scheme must have an installed file system, otherwise Path.of throws; file URIs
         * map to local paths.
         */
        fun resolveAsURItoPath(uri: String): Path = Path.of(URI(uri))
    }
}
