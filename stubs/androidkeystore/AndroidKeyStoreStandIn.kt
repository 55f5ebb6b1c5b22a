/*
 * Stand-in for the device's AndroidKeyStore, a device service: a JCA provider "AndroidKeyStore"
 * (key store and RSA key pair generator, entries kept in memory) and "AndroidKeyStoreBCWorkaround"
 * (RSA/ECB/OAEPPadding), which hand the RSA work to the JDK. The host registers both with
 * Security.addProvider.
 */
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Entries live only in this process-wide map and are gone when the process ends, unlike the device
 * key store, which keeps them across restarts.
 */
private val ENTRIES = ConcurrentHashMap<String, KeyPair>()

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the device key store") {
    init {
        put("KeyStore.AndroidKeyStore", EntryStore::class.java.name)
        put("KeyPairGenerator.RSA", PairGenerator::class.java.name)
    }
}

/** Hands the JDK's RSA cipher out under the device's provider name. */
class CipherProvider : Provider("AndroidKeyStoreBCWorkaround", "1.0", "Stand-in for the device cipher provider") {
    init {
        val jdk = Security.getProvider("SunJCE").getService("Cipher", "RSA")
        putService(object : Service(this, "Cipher", "RSA", jdk.className, null, null) {
            override fun newInstance(constructorParameter: Any?) = jdk.newInstance(constructorParameter)
        })
    }
}

/** A certificate that only carries the public key. */
class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun getEncoded() = key.encoded
    /**
     * Does no checking, unlike a real X.509 certificate, whose verify checks the signature.
     */
    override fun verify(key: PublicKey?) = Unit
    override fun verify(key: PublicKey?, sigProvider: String?) = Unit
    override fun toString() = "KeyCertificate($key)"
}

class PairGenerator : KeyPairGeneratorSpi() {
    private var alias: String? = null

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
        alias = (params as KeyGenParameterSpec).keystoreAlias
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

    override fun generateKeyPair(): KeyPair {
        // Always makes a 2048-bit JDK pair and ignores the rest of the spec, unlike the device,
        // which follows the spec and keeps the private key inside the key store.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        ENTRIES[alias!!] = pair
        return pair
    }
}

class EntryStore : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = ENTRIES[alias]?.private
    override fun engineGetCertificate(alias: String) = ENTRIES[alias]?.let { KeyCertificate(it.public) }
    override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf<Certificate>(it) }
    override fun engineDeleteEntry(alias: String) { ENTRIES.remove(alias) }
    override fun engineContainsAlias(alias: String) = ENTRIES.containsKey(alias)
    override fun engineAliases() = Collections.enumeration(ENTRIES.keys)
    override fun engineSize() = ENTRIES.size
    override fun engineIsKeyEntry(alias: String) = ENTRIES.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    /**
     * Returns null, unlike the device key store, which gives the date the entry was created.
     */
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
}
