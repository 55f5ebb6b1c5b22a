/*
 * Models secure storage: the options select a key alias, a WrappingCipher wraps and unwraps keys,
 * and StorageCipherFactory builds the storage cipher from an unlocked Cipher that
 * SecureStorageState then holds.
 */
package securestorage

import android.content.Context
import java.security.Key
import javax.crypto.Cipher

/** The options that the caller passes; keyAlias keeps one caller's key pair apart from another's. */
class StorageOptions(val keyAlias: String? = null) {
    fun aliasSuffix() = keyAlias ?: ""
}

interface WrappingCipher {
    fun wrapKey(key: Key): ByteArray
    fun unwrapKey(keyData: ByteArray): Key
    fun deleteKey()
    /**
     * May return null; passing that null to the factory throws.
     */
    fun createCipher(context: Context): Cipher?
}

/** The cipher that storage reads and writes with, built on a Cipher that authentication unlocked. */
class StorageCipher(val context: Context, val cipher: Cipher)

class StorageCipherFactory {
    /**
     * checkNotNull throws IllegalStateException with "No cipher to build on" when the cipher is
     * null.
     */
    fun createStorageCipher(context: Context, cipher: Cipher?) = StorageCipher(context, checkNotNull(cipher) { "No cipher to build on" })
}

class SecureStorageState(val context: Context, val cipherFactory: StorageCipherFactory) {
    /**
     * Null until a storage cipher is built; volatile so every thread sees the assignment.
     */
    @Volatile var storageCipher: StorageCipher? = null
}
