package dev.j_a.ide.lsp.api.semanticTokens

/**
 * The semantic token types that the client knows: those that the protocol defines.
 */
object SemanticTokenTypes {
    @JvmStatic
    fun registeredNames(): List<String> = org.eclipse.lsp4j.SemanticTokenTypes::class.java.fields.map { it.get(null) as String }
}

/**
 * The semantic token modifiers that the client knows: those that the protocol defines.
 */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames(): List<String> = org.eclipse.lsp4j.SemanticTokenModifiers::class.java.fields.map { it.get(null) as String }
}
