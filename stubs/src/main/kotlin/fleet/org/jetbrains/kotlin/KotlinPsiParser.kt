// Stand-in for Fleet's Kotlin parser: parses Kotlin with tree-sitter-kotlin.
package fleet.org.jetbrains.kotlin

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.SyntaxParser
import fleet.com.jetbrains.lang.syntax.parseWithTreeSitter
import org.treesitter.TreeSitterKotlin

class KotlinPsiParser : SyntaxParser {
    private val language = TreeSitterKotlin()
    override fun parse(text: CharSequence): SyntaxNode = parseWithTreeSitter(language, text)
}
