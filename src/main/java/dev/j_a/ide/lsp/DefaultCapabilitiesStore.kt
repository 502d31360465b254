/*
 * Stores registrations in a concurrent map keyed by id. Registering an id again replaces the
 * earlier entry, unregistering an unknown id does nothing, and options are looked up by method.
 */
package dev.j_a.ide.lsp

import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.Unregistration
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the registrations of a server by their id.
 */
class DefaultCapabilitiesStore : ServerCapabilitiesStore {
    private val registrations = ConcurrentHashMap<String, Registration>()

    override fun register(registration: Registration) {
        registrations[registration.id] = registration
    }

    override fun unregister(unregistration: Unregistration) {
        registrations.remove(unregistration.id)
    }

    /**
     * Entries are null for registrations made without options.
     */
    override fun registrationOptions(method: String): List<Any?> =
        registrations.values.filter { it.method == method }.map { it.registerOptions }
}
