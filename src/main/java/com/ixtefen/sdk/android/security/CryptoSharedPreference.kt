/*
 * Supplies SharedPreferences that are encrypted on Android 6 and above and plain below that or
 * whenever the encrypted store cannot be opened. On a successful open, any entries left in the
 * plain file are copied into the encrypted file, and the plain file is then cleared. The encrypted
 * instance is wrapped in a dynamic proxy. On any exception, the proxy deletes the encrypted file
 * and its master key and returns the caller's default. Editor calls are retried once on a freshly
 * created store. getSharedPreferences is synchronized, so creation and migration do not run
 * concurrently.
 */
package com.ixtefen.sdk.android.security

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.ixtefen.sdk.android.BuildEnv
import java.io.File
import java.security.KeyStore
import java.lang.reflect.Proxy

internal class CryptoSharedPreference(private val context: Context, fileName: String) {
    /**
     * For example, a fileName of "session" gives an encrypted file named "session_crypto".
     */
    private val encryptedFileName = "${fileName}$FILE_NAME_SUFFIX"
    /**
     * The plain file keeps the original name and serves both as the fallback store and as the
     * migration source.
     */
    private val normalSp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    @Synchronized
    fun getSharedPreferences(): SharedPreferences =
        if (BuildEnv.Version.isAndroid6orAbove()) {
            // Any failure while creating or migrating wipes the encrypted file and key and returns
            // the plain prefs. The next call tries encryption again.
            try {
                createSafeEncryptedSharedPref().apply { migrateIfNeeded(this) }
            } catch (e: Exception) {
                deleteEncryptedSharedPref()
                normalSp
            }
        } else {
            normalSp
        }

    private fun createEncryptedSharedPref(): SharedPreferences {
        // MasterKeys keeps the AES-256-GCM key in the Android keystore and reuses it if it already
        // exists.
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        return EncryptedSharedPreferences.create(
            encryptedFileName,
            masterKeyAlias,
            context.applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun createSafeEncryptedSharedPref(): SharedPreferences {
        return createEncryptedSharedPref().safeDelegate()
    }

    /**
     * Removing the keystore entry makes the next create generate a fresh key, so a wiped file is
     * never reopened with a stale key. Any exception here is swallowed.
     */
    private fun deleteMasterKeyEntry() {
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            keyStore.deleteEntry("_androidx_security_master_key_")
        } catch (e: Exception) {
        }
    }

    private fun deleteEncryptedSharedPref() {
        // The contents are cleared first, then the file is removed. deleteSharedPreferences exists
        // only from API 24, so older versions delete the XML file under shared_prefs directly.
        context.getSharedPreferences(encryptedFileName, Context.MODE_PRIVATE).edit {
            clear()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(encryptedFileName)
        } else {
            val prefsFile = File("${context.filesDir.parent}/shared_prefs/$encryptedFileName.xml")
            if (prefsFile.exists()) {
                prefsFile.delete()
            }
        }
        deleteMasterKeyEntry()
    }

    /**
     * The value is written with the setter matching its runtime type. A null is stored through
     * putString, and values of any other type are skipped.
     */
    private fun SharedPreferences.Editor.put(key: String, value: Any?) {
        when (value) {
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            is String -> putString(key, value)
            is Float -> putFloat(key, value)
            is Long -> putLong(key, value)
            is Set<*> -> putStringSet(key, value as Set<String>)
            null -> putString(key, null)
        }
    }

    private fun migrateIfNeeded(encryptedSp: SharedPreferences) {
        // An empty plain store returns early, so nothing is written on later calls once migration
        // has happened.
        val existingValues = normalSp.all.takeIf(Map<String, *>::isNotEmpty) ?: return
        with(encryptedSp.edit()) {
            existingValues.forEach { (key, value) ->
                put(key, value)
            }
            apply()
        }
        // The plain file is cleared only after every entry was queued on the encrypted editor, so
        // migration runs once.
        with(normalSp.edit()) {
            clear()
            apply()
        }
    }

    // On any failure of the encrypted store, wipe it and answer with the caller's default value
    private fun SharedPreferences.safeDelegate(): SharedPreferences {
        val sp = this
        return Proxy.newProxyInstance(
            SharedPreferences::class.java.classLoader,
            arrayOf(SharedPreferences::class.java)
        ) { _, method, args ->
            try {
                method.invoke(sp, *(args ?: emptyArray()))
            } catch (e: Exception) {
                deleteEncryptedSharedPref()
                // Index 1 is the default in getX(key, default). For one-argument calls such as
                // contains, getOrNull yields null and the typed fallback below applies.
                val defaultValue = args?.getOrNull(1)
                when (method.returnType) {
                    Boolean::class.javaPrimitiveType -> {
                        defaultValue as? Boolean ?: false
                    }
                    Long::class.javaPrimitiveType -> {
                        defaultValue as? Long ?: 0L
                    }
                    Int::class.javaPrimitiveType -> {
                        defaultValue as? Int ?: 0
                    }
                    Float::class.javaPrimitiveType -> {
                        defaultValue as? Float ?: 0f
                    }
                    String::class.java -> {
                        // getString may pass a null default, which becomes an empty string here.
                        defaultValue as? String ?: ""
                    }
                    Map::class.java -> {
                        emptyMap<String,Any?>()
                    }
                    SharedPreferences.Editor::class.java -> {
                        // If edit() itself failed, a wrapped editor from the same store is
                        // returned so callers can still chain calls.
                        val editor = sp.edit()
                        editor.safeEditorDelegate()
                    }
                    else -> null
                }
            }
        } as SharedPreferences
    }

    // On failure, recreate the encrypted store and retry the call on a fresh editor
    private fun SharedPreferences.Editor.safeEditorDelegate(): SharedPreferences.Editor {
        val spEditor = this
        return Proxy.newProxyInstance(
            SharedPreferences.Editor::class.java.classLoader,
            arrayOf(SharedPreferences.Editor::class.java)
        ) { _, method, args ->
            try {
                method.invoke(spEditor, *(args ?: emptyArray()))
            } catch (e: Exception) {
                deleteEncryptedSharedPref()
                var editor: SharedPreferences.Editor? = null
                try {
                    editor = createEncryptedSharedPref().edit()
                    method.invoke(editor, *(args ?: emptyArray()))
                } catch (e: Exception) {
                    // If the retry also fails, chaining methods get an editor back, commit gets
                    // false, and everything else gets null.
                    when (method.returnType) {
                        SharedPreferences.Editor::class.java -> editor ?: spEditor
                        Boolean::class.javaPrimitiveType -> false
                        else -> null
                    }
                }
            }
        } as SharedPreferences.Editor
    }

    companion object {
        private const val FILE_NAME_SUFFIX = "_crypto"
    }
}
