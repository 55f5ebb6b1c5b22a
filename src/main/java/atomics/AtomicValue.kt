/*
 * Holds one value in a volatile field so every thread sees the latest write; update is a plain
 * write with no compare, so when two threads update at once the last write wins.
 */
package atomics

/** One value that threads read and replace whole. */
class AtomicValue(@Volatile var value: Any?) {
    fun update(newValue: Any?) {
        value = newValue
    }
}
