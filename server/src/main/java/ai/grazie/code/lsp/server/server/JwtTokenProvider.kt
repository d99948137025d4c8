package ai.grazie.code.lsp.server.server

interface JwtTokenProvider {
    fun getToken(): String?

    fun invalidate()
}

/**
 * Reads the token from GATEWAY_JWT_TOKEN on every call; unset or blank means no token. The
 * environment cannot hand out a fresh token, so invalidate has nothing to drop.
 */
object EnvironmentJwtTokenProvider : JwtTokenProvider {
    override fun getToken(): String? = System.getenv("GATEWAY_JWT_TOKEN")?.takeIf { it.isNotBlank() }

    override fun invalidate() {
    }
}
