/*
 * Gives shared guards: checkState throws IllegalStateException carrying the message, which may be
 * null, when the condition is false.
 */
package guards

import atomics.AtomicValue

object Checks {
    fun atomicOf(value: Any?) = AtomicValue(value)

    fun checkState(condition: Boolean, message: String?) {
        if (!condition) throw IllegalStateException(message)
    }
}
