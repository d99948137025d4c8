// Stand-in for the gateway client library's JSON HTTP wrapper: a ktor HttpClient plus a per-request setup.
package ai.grazie.utils.http

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.contentType

interface HttpClientRequestSetup {
    fun setup(builder: HttpRequestBuilder)
}

object DefaultHttpClientRequestSetup : HttpClientRequestSetup {
    override fun setup(builder: HttpRequestBuilder) {
        builder.contentType(ContentType.Application.Json)
    }
}

class JsonKtorHTTPClient(val delegate: HttpClient, val requestSetup: HttpClientRequestSetup)
