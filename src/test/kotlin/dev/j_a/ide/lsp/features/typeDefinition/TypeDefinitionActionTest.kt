/*
 * Checks that the type definition action starts the server of its handle when it is performed on a
 * project where that server is not yet running. It then checks the server's name and the position
 * encoding it agreed on.
 */
package dev.j_a.ide.lsp.features.typeDefinition

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import dev.ide.lsp.ProjectFixture
import dev.ide.lsp.TestServerDescriptor
import dev.ide.lsp.await
import dev.ide.lsp.edt
import dev.ide.lsp.impl.LspServerHandle
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TypeDefinitionActionTest {
    @Test
    fun `the action starts its server for the project`(): Unit = ProjectFixture().use { fixture ->
        val editor = EditorFactory.getInstance().createEditor(Document(""), fixture.project)
        edt { TypeDefinitionAction(LspServerHandle(TestServerDescriptor())).perform(fixture.project, editor) }
        // The action itself must start the server, because the test never starts it.
        fixture.events.await("started") { it == "started test" }
        val configuration = LanguageServerManager.getInstance(fixture.project).findServerConfigurations { true }.single()
        assertEquals("test-server", configuration.serverInfo?.name)
        assertEquals(PositionEncoding.UTF16, configuration.positionEncoding)
    }
}
