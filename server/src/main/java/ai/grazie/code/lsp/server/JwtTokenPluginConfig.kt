/*
 * Holds the JWT token provider as a mutable property, so it can be replaced after construction.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.server.JwtTokenProvider

class JwtTokenPluginConfig(var jwtTokenProvider: JwtTokenProvider)
