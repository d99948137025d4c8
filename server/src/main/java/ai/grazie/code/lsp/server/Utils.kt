/*
 * Holds the shared logger and two Ktor client plugins. One traces the URL and body size of each
 * response's request. The other tells its configured JWT token provider to drop the token whenever
 * a response comes back 401 Unauthorized.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.server.EnvironmentJwtTokenProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.statement.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode

internal val lspLogger: MPPLogger = LoggerFactory.create("ai.grazie.code.lsp.server")

internal val responseDebugPlugin: ClientPlugin<Unit> = createClientPlugin("ResponseDebugPlugin") {
    // The trace check runs once, when the plugin is installed, so the response hook is only
    // registered if trace logging was already on at that moment.
    if (lspLogger.isTraceEnabled()) {
        onResponse { response ->
            val requestUrl = response.request.url
            // The request's Content-Length header supplies the size, so a request without that
            // header logs only its URL.
            val requestBody = response.request.headers[HttpHeaders.ContentLength]?.let { " body size $it bytes }" }.orEmpty()

            lspLogger.trace("Before request {$requestUrl$requestBody }")
        }
    }
}

/**
 * If the installing client supplies no config, the plugin uses EnvironmentJwtTokenProvider.
 */
internal val jwtTokenPlugin: ClientPlugin<JwtTokenPluginConfig> = createClientPlugin("JwtTokenPlugin", { JwtTokenPluginConfig(EnvironmentJwtTokenProvider) }) {
    val jwtTokenProvider = pluginConfig.jwtTokenProvider

    // A rejected token is dropped so the next request fetches a fresh one
    onResponse { response ->
        if (response.status == HttpStatusCode.Unauthorized) {
            jwtTokenProvider.invalidate()
        }
    }
}
