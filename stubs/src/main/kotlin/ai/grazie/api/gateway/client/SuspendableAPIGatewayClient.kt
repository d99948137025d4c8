// Stand-in for the gateway client library's API client: POSTs a task to <serverUrl>/task/stream and streams the answer lines.
package ai.grazie.api.gateway.client

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.Task
import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.data.TaskStreamExecutionMetadata
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.data.TaskStreamQuotaMetaData
import ai.grazie.model.task.data.TaskStreamText
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class SuspendableAPIGatewayClient(
    val serverUrl: String,
    val client: SuspendableHTTPClient,
    val tasksService: SuspendableTasksService?,
) {
    fun tasksWithStreamData(): TasksWithStreamData = TasksWithStreamData()

    inner class TasksWithStreamData {
        fun execute(task: Task): Flow<TaskStreamData> = flow {
            val v5 = client as? SuspendableHTTPClient.WithV5
                ?: throw IllegalArgumentException("Unsupported HTTP client: ${client::class.qualifiedName}")
            val json = v5.httpClient.delegate
            val agent = v5.authData.grazieAgent
            val body = gson.toJson(mapOf("task" to task.id, "parameters" to task.parameters))
            json.delegate.preparePost(serverUrl.trimEnd('/') + "/task/stream") {
                json.requestSetup.setup(this)
                header(HttpHeaders.Authorization, "Bearer ${v5.authData.token}")
                header("Grazie-Agent", "${agent.name}/${agent.version}")
                setBody(body)
            }.execute { response ->
                if (!response.status.isSuccess()) throw IllegalStateException("Gateway answered ${response.status}")
                val channel = response.bodyAsChannel()
                while (true) {
                    val line = channel.readUTF8Line() ?: break
                    if (line.isNotBlank()) parseLine(line)?.let { emit(it) }
                }
            }
        }
    }

    private companion object {
        val gson = Gson()

        fun parseLine(line: String): TaskStreamData? {
            val item: JsonObject = JsonParser.parseString(line).asJsonObject
            fun string(name: String): String? = item.get(name)?.takeUnless { it.isJsonNull }?.asString
            return when (string("type")) {
                "text" -> TaskStreamText(string("content").orEmpty())
                "functionCall" -> TaskStreamFunctionCall(string("name"), string("content").orEmpty())
                "executionMetadata" -> TaskStreamExecutionMetadata
                "quotaMetadata" -> TaskStreamQuotaMetaData
                else -> null
            }
        }
    }
}
