// Stand-in for the task gateway server: answers POST /task/stream from the request itself, streaming JSON lines word by word.
package ai.grazie.gateway.standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

fun startGatewayStandIn(port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    server.createContext("/task/stream") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    server.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "gateway-stand-in").apply { isDaemon = true } }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startGatewayStandIn(args.firstOrNull()?.toInt() ?: 8765)
    System.err.println("Gateway stand-in listening on http://127.0.0.1:${server.address.port}/task/stream")
}

private fun handle(exchange: HttpExchange) {
    if (exchange.requestURI.path != "/task/stream") return exchange.reply(404, "Not Found")
    if (exchange.requestMethod != "POST") return exchange.reply(405, "Method Not Allowed")
    val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
    // The token is only required to be non-blank, where the real gateway validates it.
    val token = Regex("""Bearer\s+(.*)""", RegexOption.IGNORE_CASE).matchEntire(auth.trim())?.groupValues?.get(1)
    if (token.isNullOrBlank()) return exchange.reply(401, "Unauthorized")
    val lines = try {
        answer(JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject)
    } catch (e: RuntimeException) {
        return exchange.reply(400, "Bad request: ${e.message}")
    } ?: return exchange.reply(400, "Unknown task")
    exchange.responseHeaders.set("Content-Type", "application/x-ndjson; charset=utf-8")
    exchange.sendResponseHeaders(200, 0)
    val out = exchange.responseBody
    for (line in lines + mapOf("type" to "executionMetadata")) {
        out.write((gson.toJson(line) + "\n").toByteArray())
        out.flush()
        Thread.sleep(30)
    }
}

private fun HttpExchange.reply(status: Int, text: String) {
    val bytes = text.toByteArray()
    responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}

private fun JsonElement?.str(): String = if (this == null || isJsonNull) "" else asString
private fun JsonObject.str(name: String): String = get(name).str()

// The answer lines (without the final executionMetadata line), or null for an unknown task id.
private fun answer(request: JsonObject): List<Map<String, Any?>>? {
    val p = request.getAsJsonObject("parameters") ?: JsonObject()
    // Each answer is built from the request's own text by a fixed template, where the real gateway
    // answers with model output.
    val text = when (request.str("task")) {
        "code-assistant-chat" -> return chatAnswer(p)
        "chat-title" -> p.getAsJsonArray("messages")?.map { it.asJsonObject }?.firstOrNull { it.str("role") == "user" }
            ?.str("content").orEmpty().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(5).joinToString(" ")
        "code-explain" -> "Explanation of this ${p.str("language")} code: ${p.str("code")}"
        "code-find-errors" -> "Errors found in this ${p.str("language")} code: ${p.str("code")}"
        "code-documentation" -> "Documentation of this ${p.str("language")} code: ${p.str("code")}"
        "code-convert" -> "Converted from ${p.str("sourceLanguage")} to ${p.str("targetLanguage")}: ${p.str("code")}"
        else -> return null
    }
    return words(text).map { mapOf("type" to "text", "content" to it) }
}

private fun chatAnswer(p: JsonObject): List<Map<String, Any?>> {
    val messages = p.getAsJsonArray("messages")?.map { it.asJsonObject }.orEmpty()
    val functions = p.getAsJsonArray("functions")?.map { it.str() }.orEmpty()
    val last = messages.lastOrNull()
    if (last?.str("role") == "user") {
        // The real gateway decides on function calls itself. Here a user message that is a known
        // function name followed by a JSON object is answered with that call, split into chunks
        // with the name on the first chunk only.
        val call = Regex("""(\S+)\s+(\{[\s\S]*)""").matchEntire(last.str("content").trim())
        if (call != null && call.groupValues[1] in functions) {
            return words(call.groupValues[2]).mapIndexed { i, chunk ->
                mapOf("type" to "functionCall", "name" to (if (i == 0) call.groupValues[1] else null), "content" to chunk)
            }
        }
    }
    val text = if (last?.str("role") == "function_response") {
        "${last.str("functionName")} returned: ${last.str("content")}"
    } else {
        "You said: " + messages.lastOrNull { it.str("role") == "user" }?.str("content").orEmpty()
    }
    return words(text).map { mapOf("type" to "text", "content" to it) }
}

// Chunks of a word plus its following whitespace (leading whitespace stays with the first chunk); they concatenate to text.
private fun words(text: String): List<String> {
    val chunks = mutableListOf<String>()
    val current = StringBuilder()
    text.forEachIndexed { i, c ->
        if (!c.isWhitespace() && i > 0 && text[i - 1].isWhitespace() && current.isNotBlank()) {
            chunks += current.toString()
            current.clear()
        }
        current.append(c)
    }
    if (current.isNotEmpty()) chunks += current.toString()
    return chunks
}
