/*
 * Checks where CryptoSharedPreference keeps its values, with and without a JCA provider named
 * AndroidKeyStore. Without one, the plain preferences file is used and the "_crypto" file is
 * cleared. With FakeAndroidKeyStore registered, values already in the plain file move into the
 * "_crypto" file, which does not hold them as plaintext, and a value that cannot be decrypted
 * reads as the default and clears that file. The fake keeps keys in a static map shared by its key
 * store and key generator, so a key made by the generator can later be found by alias.
 */
package com.ixtefen.sdk.android.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import java.io.*
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.*
import javax.crypto.KeyGeneratorSpi
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class CryptoSharedPreferenceTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun file(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun withoutKeyStoreThePlainFileServesAndTheEncryptedIsWiped() {
        file("s_crypto").edit().putString("left", "over").commit()
        // The test writes through the wrapper and reads the raw file, so it can check which file
        // the value landed in.
        CryptoSharedPreference(app, "s").getSharedPreferences().edit().putString("k", "v").commit()
        assertEquals("v", file("s").getString("k", null))
        assertEquals("v", CryptoSharedPreference(app, "s").getSharedPreferences().getString("k", null))
        // A leftover entry in s_crypto is gone once the plain file is in use.
        assertTrue(file("s_crypto").all.isEmpty())
    }

    @Test
    fun withKeyStoreValuesMigrateAndABrokenOneGivesTheDefault() {
        Security.addProvider(FakeAndroidKeyStore())
        try {
            file("t").edit().putString("k", "v").commit()
            val sp = CryptoSharedPreference(app, "t").getSharedPreferences()
            assertEquals("v", sp.getString("k", null))
            // Reading through the wrapper leaves the plain file empty: the value was moved, not
            // copied.
            assertTrue(file("t").all.isEmpty())
            val raw = file("t_crypto")
            assertFalse(raw.all.values.contains("v"))
            // Entries named with the __androidx_security prefix are skipped, so only value entries
            // are overwritten with an undecryptable string.
            raw.all.keys.filterNot { it.startsWith("__androidx_security") }
                .forEach { raw.edit().putString(it, "broken").commit() }
            assertEquals("default", sp.getString("k", "default"))
            assertTrue(raw.all.isEmpty())
        } finally {
            // Removing the provider in finally keeps later tests on the no-key-store path.
            Security.removeProvider("AndroidKeyStore")
        }
    }

    /** The host's key store, in memory. */
    class FakeAndroidKeyStore : Provider("AndroidKeyStore", 1.0, "") {
        /**
         * JCA looks services up by "Type.Algorithm" keys, so these entries make KeyStore
         * AndroidKeyStore and KeyGenerator AES resolve to the nested classes.
         */
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }

        /**
         * An in-memory key store over keys; load and store do nothing, and certificate queries
         * answer null or false.
         */
        class Store : KeyStoreSpi() {
            override fun engineGetKey(a: String, p: CharArray?) = keys[a]
            override fun engineGetCertificateChain(a: String?): Array<Certificate>? = null
            override fun engineGetCertificate(a: String?): Certificate? = null
            override fun engineGetCreationDate(a: String?) = Date()
            override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<out Certificate>?) { keys[a] = k }
            override fun engineSetKeyEntry(a: String?, k: ByteArray?, c: Array<out Certificate>?) = TODO()
            override fun engineSetCertificateEntry(a: String?, c: Certificate?) = TODO()
            override fun engineDeleteEntry(a: String) { keys.remove(a) }
            override fun engineAliases() = Collections.enumeration(keys.keys)
            override fun engineContainsAlias(a: String) = a in keys
            override fun engineSize() = keys.size
            override fun engineIsKeyEntry(a: String) = a in keys
            override fun engineIsCertificateEntry(a: String?) = false
            override fun engineGetCertificateAlias(c: Certificate?): String? = null
            override fun engineStore(s: OutputStream?, p: CharArray?) {}
            override fun engineLoad(s: InputStream?, p: CharArray?) {}
        }

        /**
         * Remembers the alias from the KeyGenParameterSpec in engineInit and saves each generated
         * key under it in keys.
         */
        class Generator : KeyGeneratorSpi() {
            private var alias = ""
            override fun engineInit(r: SecureRandom?) = TODO()
            override fun engineInit(size: Int, r: SecureRandom?) = TODO()
            override fun engineInit(spec: AlgorithmParameterSpec, r: SecureRandom?) {
                alias = (spec as KeyGenParameterSpec).keystoreAlias
            }
            override fun engineGenerateKey() =
                SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { keys[alias] = it }
        }

        companion object {
            /**
             * Static, so keys outlive Store and Generator instances and persist across tests in
             * the same process.
             */
            val keys = HashMap<String, Key>()
        }
    }
}
