/*
 * Checks how a key-event TaskRouter turns Android KeyEvents into messages for a KeyEventSender and
 * passes the handled flag from the reply back to the caller. The sender here records each message
 * and always answers handled = true. So a false in handled means the router answered by itself
 * without sending anything.
 */
package app.plugin

import android.view.KeyCharacterMap
import android.view.KeyEvent
import messaging.KeyEventSender
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyTest {
    private val sent = mutableListOf<Map<*, *>>()
    private val handled = mutableListOf<Boolean>()
    private val router = TaskRouter(KeyEventSender { message, reply ->
        sent.add(message as Map<*, *>)
        reply.reply(mapOf("handled" to true))
    })

    @Test
    fun sendsKeyDownAndPassesOnTheReply() {
        router.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)) { handled.add(it) }
        // A down event for A gives type keydown, keymap android, character a and the key code.
        assertEquals(listOf("keydown", "android", "a", KeyEvent.KEYCODE_A), listOf("type", "keymap", "character", "keyCode").map(sent[0]::get))
        assertEquals(listOf(true), handled)
    }

    @Test
    fun otherActionsAreNotHandledAndNotSent() {
        router.sendKeyEvent(KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A)) { handled.add(it) }
        assertEquals(listOf(false), handled)
        assertTrue(sent.isEmpty())
    }

    @Test
    fun joinsADeadAccentWithTheNextKey() {
        val acute = object : KeyEvent(ACTION_DOWN, KEYCODE_APOSTROPHE) {
            // Reports a dead key by setting COMBINING_ACCENT on the returned character.
            override fun getUnicodeChar(metaState: Int) = KeyCharacterMap.COMBINING_ACCENT or 0xB4
        }
        router.sendKeyEvent(acute) {}
        router.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E)) {}
        // The dead key is expected to send a message of its own, and the E after it carries the
        // combined character, so that is the second message.
        assertEquals("é", sent[1]["character"])
    }
}
