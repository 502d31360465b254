// Stand-in for the IntelliJ Platform: a message bus; the publisher of a topic calls each subscriber in turn.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L>(val displayName: String, val listenerClass: Class<L>) {
    companion object {
        @JvmStatic
        fun <L> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
    }
}

class MessageBus {
    internal class Subscription(val connection: MessageBusConnection, val topic: Topic<*>, val handler: Any)

    internal val subscriptions = CopyOnWriteArrayList<Subscription>()

    fun <L> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            for (subscription in subscriptions.filter { it.topic === topic }) {
                // The first handler exception is rethrown at once, so later subscribers are
                // skipped, unlike IntelliJ, which still delivers to the rest before rethrowing.
                try {
                    method.invoke(subscription.handler, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        })

    fun connect() = MessageBusConnection(this)

    fun connect(parentDisposable: Disposable) = connect().also { Disposer.register(parentDisposable, it) }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        bus.subscriptions.add(MessageBus.Subscription(this, topic, handler))
    }

    fun disconnect() {
        bus.subscriptions.removeIf { it.connection === this }
    }

    override fun dispose() = disconnect()
}
