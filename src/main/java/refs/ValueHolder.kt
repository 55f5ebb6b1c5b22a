/*
 * Holds one mutable value, which is null by default.
 */
package refs

class ValueHolder(var value: Any? = null)
