// Stand-in for the code-features library's code tasks: explain, find errors, document and convert code via the gateway.
package ai.grazie.code.features.code

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.files.DocumentProvider
import ai.grazie.code.files.LanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.model.task.Task
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.text.TextRange
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

private fun SuspendableAPIGatewayClient.textOf(task: Task): Flow<String> =
    tasksWithStreamData().execute(task).filterIsInstance<TaskStreamText>().map { it.content }

private suspend fun <D> DocumentProvider<D>.require(file: D): CharSequence =
    text(file) ?: throw IllegalStateException("No document for file $file")

// A task on the selected code of a file, named by the task id.
abstract class CodeRangeFeature<F : D, D>(
    private val taskId: String,
    private val client: SuspendableAPIGatewayClient,
    private val languageProvider: LanguageProvider<F>,
    private val documentProvider: DocumentProvider<D>,
) {
    fun generate(file: F, range: TextRange): Flow<String> = flow {
        val code = documentProvider.require(file).substring(range.start, range.endExclusive)
        emitAll(client.textOf(Task(taskId, mapOf("code" to code, "language" to languageProvider.language(file).name))))
    }
}

class CodeExplainFeature<F : D, D>(
    client: SuspendableAPIGatewayClient,
    languageProvider: LanguageProvider<F>,
    documentProvider: DocumentProvider<D>,
) : CodeRangeFeature<F, D>("code-explain", client, languageProvider, documentProvider)

class CodeFindErrorsFeature<F : D, D>(
    client: SuspendableAPIGatewayClient,
    languageProvider: LanguageProvider<F>,
    documentProvider: DocumentProvider<D>,
) : CodeRangeFeature<F, D>("code-find-errors", client, languageProvider, documentProvider)

class FleetGenerateDocumentationFeature<F : D, D>(
    private val client: SuspendableAPIGatewayClient,
    private val languageProvider: LanguageProvider<F>,
    private val documentProvider: DocumentProvider<D>,
) {
    // id is the request's own id, which the gateway task does not need.
    fun generate(file: F, range: TextRange?, id: String): Flow<String> = flow {
        val code = documentedCode(documentProvider.require(file), range)
        emitAll(client.textOf(Task("code-documentation", mapOf("code" to code, "language" to languageProvider.language(file).name))))
    }

    // From range.start to the end of the line that holds the first non-blank character at or after range.endExclusive.
    private fun documentedCode(text: CharSequence, range: TextRange?): String {
        val codeStart = (range?.endExclusive ?: 0).let { from -> (from until text.length).firstOrNull { !text[it].isWhitespace() } ?: text.length }
        val end = text.indexOf('\n', codeStart).let { if (it < 0) text.length else it }
        return text.substring(range?.start ?: 0, end).trimEnd()
    }
}

class CodeConvertSnippetFeature(private val client: SuspendableAPIGatewayClient) {
    fun convert(source: Language, target: Language, snippet: String): Flow<String> = client.textOf(
        Task("code-convert", mapOf("code" to snippet, "sourceLanguage" to source.name, "targetLanguage" to target.name))
    )
}
