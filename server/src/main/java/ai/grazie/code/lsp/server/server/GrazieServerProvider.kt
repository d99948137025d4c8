package ai.grazie.code.lsp.server.server

interface GrazieServerProvider {
    fun getServerUrl(): String
}

/**
 * The gateway named by GATEWAY_SERVER_URL, or the local stand-in's default address.
 */
object StagingGrazieServerProvider : GrazieServerProvider {
    override fun getServerUrl(): String = System.getenv("GATEWAY_SERVER_URL") ?: "http://localhost:8765"
}
