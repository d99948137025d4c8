/*
 * A singleton WorkspaceService whose only state is the folder list set through
 * setWorkspaceFolders; both workspace notifications are accepted and ignored.
 */
package ai.grazie.code.lsp.server.services

import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.WorkspaceService

/**
 * Keeps the workspace folders given at initialize; the workspace notifications change nothing.
 */
object CodeEngineWorkspaceService : WorkspaceService {
    /**
     * Volatile, so a list set on one thread is visible to any other thread that later reads the
     * field.
     */
    @Volatile
    private var workspaceFolders: List<WorkspaceFolder> = emptyList()

    fun setWorkspaceFolders(folders: List<WorkspaceFolder>) {
        workspaceFolders = folders
    }

    override fun didChangeConfiguration(params: DidChangeConfigurationParams) {
    }

    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {
    }
}
