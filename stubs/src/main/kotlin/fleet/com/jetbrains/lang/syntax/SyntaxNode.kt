// Stand-in for the Fleet syntax tree API: SyntaxNode over a tree-sitter tree, plus SyntaxParser.
package fleet.com.jetbrains.lang.syntax

import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSReader
import org.treesitter.TSTree
import java.nio.ByteOrder

class SyntaxNode internal constructor(private val node: TSNode, private val tree: TSTree, private val source: String) {
    // UTF-16 parsing: byte offsets are twice the character offsets.
    val startOffset: Int get() = node.startByte / 2
    val endOffset: Int get() = node.endByte / 2
    val type: String get() = node.type
    val text: CharSequence get() = source.subSequence(startOffset, endOffset)
    internal val sourceLength: Int get() = source.length
    val children: List<SyntaxNode> by lazy { (0 until node.childCount).map { wrap(node.getChild(it))!! } }

    fun parent(): SyntaxNode? = wrap(node.parent)
    fun nextSibling(): SyntaxNode? = wrap(node.nextSibling)
    fun prevSibling(): SyntaxNode? = wrap(node.prevSibling)

    private fun wrap(n: TSNode?): SyntaxNode? = if (n == null || n.isNull) null else SyntaxNode(n, tree, source)

    override fun equals(other: Any?): Boolean = other is SyntaxNode && tree === other.tree && TSNode.eq(node, other.node)
    override fun hashCode(): Int = (System.identityHashCode(tree) * 31 + node.startByte) * 31 + node.endByte
    override fun toString(): String = "$type[$startOffset, $endOffset)"

    internal companion object {
        fun parse(language: TSLanguage, text: CharSequence): SyntaxNode {
            val source = text.toString()
            // parseStringEncoding hands the native side UTF-8 bytes even for UTF16, so feed UTF-16 bytes (host order) via a reader.
            val bytes = source.toByteArray(if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) Charsets.UTF_16LE else Charsets.UTF_16BE)
            val reader = TSReader { buffer, offset, _ ->
                (bytes.size - offset).coerceIn(0, buffer.size).also { System.arraycopy(bytes, offset, buffer, 0, it) }
            }
            val parser = TSParser().apply { setLanguage(language) }
            val tree = parser.parse(ByteArray(maxOf(bytes.size, 2)), null, reader, TSInputEncoding.TSInputEncodingUTF16)
            return SyntaxNode(tree.rootNode, tree, source)
        }
    }
}

fun SyntaxNode.findFirstChild(predicate: (SyntaxNode) -> Boolean): SyntaxNode? = children.firstOrNull(predicate)

interface SyntaxParser {
    fun parse(text: CharSequence): SyntaxNode
}

// Shared by the three language parsers (in other packages).
internal fun parseWithTreeSitter(language: TSLanguage, text: CharSequence): SyntaxNode = SyntaxNode.parse(language, text)
