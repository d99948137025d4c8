// Stand-in for the gateway client library's authenticated HTTP client (v5 auth).
package ai.grazie.client.common

import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.model.auth.v5.AuthData

interface SuspendableHTTPClient {
    class WithV5(val httpClient: GrazieKtorHTTPClient, val authData: AuthData) : SuspendableHTTPClient
}
