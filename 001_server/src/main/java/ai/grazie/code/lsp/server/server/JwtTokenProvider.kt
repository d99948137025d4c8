package ai.grazie.code.lsp.server.server

interface JwtTokenProvider {
    fun getToken(): String?

    fun invalidate()
}

/**
 * Reads the token from GATEWAY_JWT_TOKEN; unset or blank means no token. A token dropped by
 * invalidate is read again on the next call.
 */
object EnvironmentJwtTokenProvider : JwtTokenProvider {
    @Volatile
    private var token: String? = null

    override fun getToken(): String? =
        token ?: System.getenv("GATEWAY_JWT_TOKEN")?.takeIf { it.isNotBlank() }?.also { token = it }

    override fun invalidate() {
        token = null
    }
}
