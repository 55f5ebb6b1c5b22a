/*
 * Passes a value to a HandledCallback by kind; for kind 17 the value must be a Boolean, and any
 * other kind does nothing.
 */
package adapters

import keyboard.HandledCallback

/** Passes a value on to the callback; kind picks the body. */
class CallbackAdapter(val kind: Int, val target: Any?) {
    fun invoke(value: Any?) {
        when (kind) {
            17 -> (target as HandledCallback).onHandled(value as Boolean)
        }
    }
}
