/*
 * Holds an optional declaration name and the range where documentation belongs.
 */
package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.Range

data class DocumentationTarget(val id: String?, val rangeToInsertDoc: Range)
