package app.plugin

import androidkeystore.AndroidKeyStoreProvider
import androidkeystore.CipherProvider
import java.security.Security

/** The host's part that every run shares: the device key store, and waiting for background work. */
object Host {
    fun registerKeyStore() {
        Security.addProvider(AndroidKeyStoreProvider())
        Security.addProvider(CipherProvider())
    }

    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(5)
        }
    }
}
