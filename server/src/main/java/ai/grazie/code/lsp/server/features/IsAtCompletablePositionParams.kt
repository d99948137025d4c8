/*
 * Parameters of the completable-position check: a document URI and an LSP position in it.
 */
package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.Position

data class IsAtCompletablePositionParams(val uri: String, val position: Position)
