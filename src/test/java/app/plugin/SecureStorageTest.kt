/*
 * Covers the secure-storage roles: wrapping an AES key under an RSA pair kept per alias, leaving
 * the default locale unchanged, reading configuration preferences, and finishing a biometric
 * unlock. The constructor registers the AndroidKeyStore providers through Host, so every test
 * finds them. Key entries stay in one process-wide map, so each test uses its own alias.
 */
package app.plugin

import android.hardware.biometrics.BiometricPrompt.AuthenticationResult
import android.hardware.biometrics.BiometricPrompt.CryptoObject
import bridge.Completion
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import securestorage.SecureStorageState
import securestorage.StorageCipherFactory
import securestorage.StorageOptions
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val aes = KeyGenerator.getInstance("AES").generateKey()

    init {
        Host.registerKeyStore()
    }

    @Test
    fun wrapsAndUnwrapsUnderOnePairPerAlias() {
        val router = TaskRouter(app, StorageOptions("a"))
        val wrapped = router.wrapKey(aes)
        // A second router on the same alias is expected to unwrap what the first one wrapped,
        // which shows the pair is found by its alias.
        assertEquals(aes, TaskRouter(app, StorageOptions("a")).unwrapKey(wrapped))
        assertNull(router.createCipher(app))
        router.deleteKey()
        // After deleteKey the earlier wrapped key must no longer unwrap. Any exception type
        // passes.
        assertThrows(Exception::class.java) { TaskRouter(app, StorageOptions("a")).unwrapKey(wrapped) }
    }

    @Test
    fun restoresTheDefaultLocaleAfterGeneration() {
        Locale.setDefault(Locale.GERMANY)
        TaskRouter(app, StorageOptions("locale"))
        // Building the router generates the key pair, and the default locale must be the same
        // afterwards.
        assertEquals(Locale.GERMANY, Locale.getDefault())
    }

    @Test
    fun readsTheNamedConfigurationBeforeTheShared() {
        app.getSharedPreferences("FlutterSecureStorageConfiguration:n", 0).edit().putString("k", "own").commit()
        app.getSharedPreferences("FlutterSecureStorageConfiguration", 0).edit().putString("k", "shared").putString("s", "shared").commit()
        val router = TaskRouter(app, "n")
        // The named file wins for k, the shared file supplies s, and a key found in neither file
        // gives null.
        assertEquals(listOf("own", "shared", null), listOf("k", "s", "x").map(router::readPreference))
    }

    @Test
    fun biometricUnlockSetsTheStorageCipherOrFails() {
        val outcomes = mutableListOf<Any?>()
        val completion = object : Completion {
            override fun complete(result: Any?) { outcomes.add("done") }
            override fun fail(exception: Exception) { outcomes.add(exception) }
        }
        val state = SecureStorageState(app, StorageCipherFactory())
        // A result with no crypto object must leave storageCipher null and fail the completion.
        TaskRouter(9, state, completion).dispatch(AuthenticationResult(null, 0))
        assertNull(state.storageCipher)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        TaskRouter(9, state, completion).dispatch(AuthenticationResult(CryptoObject(cipher), 0))
        // The authenticated cipher becomes the cipher inside storageCipher.
        assertSame(cipher, state.storageCipher!!.cipher)
        val error = Exception("cancelled")
        TaskRouter(9, state, completion).onError(error)
        assertTrue(outcomes[0] is Exception)
        // The outcomes in order are the failure from the result without a cipher, then done, then
        // the onError exception passed on as the same object.
        assertEquals(listOf("done", error), outcomes.drop(1))
    }
}
