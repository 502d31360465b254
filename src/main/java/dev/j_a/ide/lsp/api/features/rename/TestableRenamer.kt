package dev.j_a.ide.lsp.api.features.rename

/**
 * A renamer that tests can run without the dialog that asks for the new name.
 */
interface TestableRenamer {
    fun performRename(newName: String)
}
