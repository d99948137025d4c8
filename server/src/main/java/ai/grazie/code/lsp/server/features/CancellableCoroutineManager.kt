package ai.grazie.code.lsp.server.features

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs each request's work as a job kept under the request's id until it completes, so that it can
 * be cancelled by that id.
 */
object CancellableCoroutineManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val jobs = ConcurrentHashMap<UUID, Job>()

    fun launchCancellable(id: UUID, block: suspend CoroutineScope.() -> Unit): Job {
        val job = scope.launch(block = block)
        jobs[id] = job
        job.invokeOnCompletion { jobs.remove(id, job) }
        return job
    }

    /**
     * False when no running job has this id.
     */
    fun cancel(id: UUID): Boolean {
        val job = jobs.remove(id) ?: return false
        job.cancel()
        return true
    }
}
