/*
 * Lets the host complete one pending call, with either a result or an exception.
 */
package bridge

/** The caller's pending answer, which the host hands in. */
interface Completion {
    fun complete(result: Any?)
    fun fail(exception: Exception)
}
