/*
 * Answers one host method call, with a value, an error code with message and details, or not
 * implemented.
 */
package messaging

/** The host's answer channel for one method call. */
interface CallResult {
    fun reply(value: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}
