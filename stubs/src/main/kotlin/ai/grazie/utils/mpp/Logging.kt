// Stand-in for the multiplatform logging library: named loggers writing to System.err, level from env LOG_LEVEL.
package ai.grazie.utils.mpp

private enum class Level { TRACE, DEBUG, INFO, WARNING, ERROR }

private val configuredLevel: Level =
    System.getenv("LOG_LEVEL")?.trim()?.uppercase()?.let { name -> Level.entries.find { it.name == name } } ?: Level.INFO

object LoggerFactory {
    fun create(name: String): MPPLogger = MPPLogger(name)
}

class MPPLogger(private val name: String) {
    private fun log(level: Level, message: () -> String) {
        if (level >= configuredLevel) System.err.println("[${level.name}] $name: ${message()}")
    }

    fun trace(message: () -> String) = log(Level.TRACE, message)
    fun trace(message: String) = log(Level.TRACE) { message }
    fun debug(message: () -> String) = log(Level.DEBUG, message)
    fun info(message: () -> String) = log(Level.INFO, message)
    fun warning(message: () -> String) = log(Level.WARNING, message)
    fun error(message: () -> String) = log(Level.ERROR, message)
    fun isTraceEnabled(): Boolean = configuredLevel == Level.TRACE

    suspend fun <T> withTimer(name: () -> String, block: suspend () -> T): T {
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            val millis = (System.nanoTime() - start) / 1_000_000
            debug { "${name()} took $millis ms" }
        }
    }
}
