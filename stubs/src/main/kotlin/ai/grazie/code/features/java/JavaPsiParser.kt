// Stand-in for the code-features Java parser: parses Java with tree-sitter-java.
package ai.grazie.code.features.java

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.SyntaxParser
import fleet.com.jetbrains.lang.syntax.parseWithTreeSitter
import org.treesitter.TreeSitterJava

class JavaPsiParser : SyntaxParser {
    private val language = TreeSitterJava()
    override fun parse(text: CharSequence): SyntaxNode = parseWithTreeSitter(language, text)
}
