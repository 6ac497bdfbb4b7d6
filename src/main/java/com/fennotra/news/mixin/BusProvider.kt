/*
 * In-process event bus. post hands each event to the main looper, where every registered Bus runs
 * its handlers in the order they were added. A Bus registers itself on every subscribe, but buses
 * is a set, so only the first call adds it. release drops the handlers and unregisters the Bus. A
 * handler receives only events that are instances of its subscribed class, subclasses included.
 */
package com.fennotra.news.mixin

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.reflect.KClass

object BusProvider {
    private val buses = CopyOnWriteArraySet<Bus>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun post(event: Any) {
        mainHandler.post { buses.forEach { it.deliver(event) } }
    }

    internal fun register(bus: Bus) = buses.add(bus)

    internal fun unregister(bus: Bus) = buses.remove(bus)
}

class Bus {
    private val handlers = CopyOnWriteArrayList<(Any) -> kotlin.Unit>()

    fun <T : Any> subscribe(kclass: KClass<T>, handler: (T) -> kotlin.Unit) {
        handlers.add { event -> if (kclass.java.isInstance(event)) handler(kclass.java.cast(event)!!) }
        BusProvider.register(this)
    }

    inline fun <reified T : Any> subscribe(noinline handler: (T) -> kotlin.Unit) = subscribe(T::class, handler)

    fun release() {
        handlers.clear()
        BusProvider.unregister(this)
    }

    internal fun deliver(event: Any) = handlers.forEach { it(event) }
}
