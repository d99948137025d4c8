// Stand-in for the gateway client library's stream items: one item per streamed line.
package ai.grazie.model.task.data

sealed class TaskStreamData

data class TaskStreamText(val content: String) : TaskStreamData()

data class TaskStreamFunctionCall(val name: String?, val content: String) : TaskStreamData()

object TaskStreamExecutionMetadata : TaskStreamData()

object TaskStreamQuotaMetaData : TaskStreamData()
