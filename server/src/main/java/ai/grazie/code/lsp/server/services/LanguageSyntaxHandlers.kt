/*
 * Supplies the node-type rules of three grammars to the shared SyntaxHandler interface. Each
 * handler owns a parser and classifies SyntaxNodes as declarations, expressions, statements and
 * doc comments by their type names. Kotlin and Java search for a declaration's documentation
 * before it through precedingDocumentation. Python looks for a docstring as the first child of the
 * body block, and reports the body's start as the default offset for new documentation.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.lsp.server.features.SyntaxHandler

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser

/**
 * The doc comment right before a declaration: its previous sibling, or the last node inside that
 * sibling, where the Kotlin grammar puts a comment that follows the imports.
 */
private fun SyntaxHandler.precedingDocumentation(node: SyntaxNode): Sequence<SyntaxNode> =
    generateSequence(node.prevSibling()) { it.children.lastOrNull() }.filter { it.isDocumentationNode() }.take(1)

class KotlinSyntaxHandler : SyntaxHandler {
    private val parser = KotlinPsiParser()

    override fun parse(documentText: CharSequence): SyntaxNode = parser.parse(documentText)

    // Only class, object and function declarations count, so a property such as val x = 1 gets no
    // documentation target of its own.
    override fun SyntaxNode.isDeclaration(): Boolean =
        type == "class_declaration" || type == "object_declaration" || type == "function_declaration"

    override fun SyntaxNode.isExpression(): Boolean = type.endsWith("_expression") || type.endsWith("_literal")

    // A node is a statement because of where it sits, as a direct child of a statements node, not
    // because of its own type.
    override fun SyntaxNode.isStatement(): Boolean = parent()?.type == "statements"

    override fun SyntaxNode.isDocumentationNode(): Boolean = type == "multiline_comment" && text.startsWith("/**")

    override fun SyntaxNode.getIdentifierNode(): SyntaxNode? =
        findFirstChild { it.type == "type_identifier" || it.type == "simple_identifier" }

    override fun SyntaxNode.findDocumentationNodes(): Sequence<SyntaxNode> = precedingDocumentation(this)
}

class JavaSyntaxHandler : SyntaxHandler {
    private val parser = JavaPsiParser()

    override fun parse(documentText: CharSequence): SyntaxNode = parser.parse(documentText)

    override fun SyntaxNode.isDeclaration(): Boolean = type in setOf(
        "class_declaration", "interface_declaration", "enum_declaration", "method_declaration", "constructor_declaration"
    )

    override fun SyntaxNode.isExpression(): Boolean = type.endsWith("_expression") || type.endsWith("_literal")

    /**
     * Local variable declarations lack the _statement suffix, so they are matched by name.
     */
    override fun SyntaxNode.isStatement(): Boolean = type.endsWith("_statement") || type == "local_variable_declaration"

    override fun SyntaxNode.isDocumentationNode(): Boolean = type == "block_comment" && text.startsWith("/**")

    override fun SyntaxNode.getIdentifierNode(): SyntaxNode? = findFirstChild { it.type == "identifier" }

    override fun SyntaxNode.findDocumentationNodes(): Sequence<SyntaxNode> = precedingDocumentation(this)
}

/**
 * A Python docstring is the first statement of the body, so documentation goes inside the
 * declaration.
 */
class PythonSyntaxHandler : SyntaxHandler {
    private val parser = PythonPsiParser()

    override fun parse(documentText: CharSequence): SyntaxNode = parser.parse(documentText)

    override fun SyntaxNode.isDeclaration(): Boolean = type == "function_definition" || type == "class_definition"

    /**
     * Calls and attribute access have plain type names, so they are listed in addition to the
     * suffix rules.
     */
    override fun SyntaxNode.isExpression(): Boolean =
        type.endsWith("_expression") || type.endsWith("_operator") || type == "call" || type == "attribute"

    override fun SyntaxNode.isStatement(): Boolean = type.endsWith("_statement")

    /**
     * An expression statement that holds anything other than a single string child, such as a
     * call, fails this check.
     */
    override fun SyntaxNode.isDocumentationNode(): Boolean =
        type == "expression_statement" && children.singleOrNull()?.type == "string"

    override fun SyntaxNode.getIdentifierNode(): SyntaxNode? = findFirstChild { it.type == "identifier" }

    /**
     * Only the first child of the body is examined, so a string further down the block is not
     * documentation. With no block, or a non-doc first child, the sequence is empty.
     */
    override fun SyntaxNode.findDocumentationNodes(): Sequence<SyntaxNode> =
        listOfNotNull(body()?.children?.firstOrNull()?.takeIf { it.isDocumentationNode() }).asSequence()

    /**
     * Null when the definition has no block child.
     */
    override fun SyntaxNode.getDefaultDocumentationOffset(): Int? = body()?.getStartOffsetAsInt()

    private fun SyntaxNode.body(): SyntaxNode? = findFirstChild { it.type == "block" }
}
