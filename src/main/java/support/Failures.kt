/*
 * Gives failure helpers: illegalArgument always throws, and an ErrorListener receives exceptions.
 */
package support

object Failures {
    fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
}

interface ErrorListener {
    fun onError(e: Exception)
}
