/*
 * Sends a key event and later reports, through the callback, whether it was handled.
 */
package keys

import android.view.KeyEvent
import keyboard.HandledCallback

interface KeyResponder {
    fun sendKeyEvent(event: KeyEvent, callback: HandledCallback)
}
