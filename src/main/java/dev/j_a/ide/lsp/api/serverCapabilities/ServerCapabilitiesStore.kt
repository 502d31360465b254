package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.Unregistration

/**
 * The capabilities that a server registers and unregisters while it runs.
 */
interface ServerCapabilitiesStore {
    fun register(registration: Registration)

    fun unregister(unregistration: Unregistration)

    /** The register options of the registrations of [method] that stand now. */
    fun registrationOptions(method: String): List<Any?>
}
