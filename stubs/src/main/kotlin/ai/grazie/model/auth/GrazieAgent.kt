// Stand-in for the gateway client library's auth model: the agent named in the Grazie-Agent header.
package ai.grazie.model.auth

data class GrazieAgent(val name: String, val version: String)
