/*
 * Reports whether a key event was handled.
 */
package keyboard

fun interface HandledCallback {
    fun onHandled(handled: Boolean)
}
