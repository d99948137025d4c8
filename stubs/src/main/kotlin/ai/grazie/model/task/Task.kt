// Stand-in for the gateway client library's task model: a task id plus the parameters sent to the gateway.
package ai.grazie.model.task

interface SuspendableTasksService

open class Task(val id: String, val parameters: Map<String, Any?>)
