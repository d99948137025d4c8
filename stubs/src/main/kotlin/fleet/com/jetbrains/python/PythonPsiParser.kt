// Stand-in for Fleet's Python parser: parses Python with tree-sitter-python.
package fleet.com.jetbrains.python

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.SyntaxParser
import fleet.com.jetbrains.lang.syntax.parseWithTreeSitter
import org.treesitter.TreeSitterPython

class PythonPsiParser : SyntaxParser {
    private val language = TreeSitterPython()
    override fun parse(text: CharSequence): SyntaxNode = parseWithTreeSitter(language, text)
}
