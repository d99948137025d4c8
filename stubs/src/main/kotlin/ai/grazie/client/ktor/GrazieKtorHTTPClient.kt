// Stand-in for the gateway client library's ktor-based HTTP client wrapper.
package ai.grazie.client.ktor

import ai.grazie.utils.http.JsonKtorHTTPClient

class GrazieKtorHTTPClient(val delegate: JsonKtorHTTPClient)
