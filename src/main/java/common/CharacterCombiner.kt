/*
 * Turns key code points into characters and combines a dead accent with the key that follows it.
 */
package common

import android.view.KeyCharacterMap

/** Joins a dead accent with the key that follows it. */
class CharacterCombiner {
    private var accent = 0

    fun combine(codePoint: Int): Char {
        // An accent key only stores its accent and returns the accent's own character.
        if (codePoint and KeyCharacterMap.COMBINING_ACCENT != 0) {
            accent = codePoint and KeyCharacterMap.COMBINING_ACCENT_MASK
            return accent.toChar()
        }
        // With no stored accent, or when the key map knows no combination, combined is 0 and the
        // key's own code point is returned.
        val combined = if (accent != 0) KeyCharacterMap.getDeadChar(accent, codePoint) else 0
        // Clears the accent after any other key, so an accent affects only the next key.
        accent = 0
        return (if (combined != 0) combined else codePoint).toChar()
    }
}
