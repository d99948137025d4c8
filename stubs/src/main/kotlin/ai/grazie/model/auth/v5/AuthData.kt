// Stand-in for the gateway client library's v5 auth data: bearer token plus agent.
package ai.grazie.model.auth.v5

import ai.grazie.model.auth.GrazieAgent

data class AuthData(val token: String, val grazieAgent: GrazieAgent)
