/*
 * Keeps the listener list in an AtomicValue, which must be assigned before it is first read.
 */
package app.plugin

import atomics.AtomicValue

/** Holds the list of capture-session listeners. */
class ListenerRegistry {
    lateinit var listeners: AtomicValue
}
