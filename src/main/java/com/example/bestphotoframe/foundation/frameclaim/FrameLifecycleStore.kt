/*
 * Keeps a single FrameLifecycleState in private shared preferences, encrypted with an AES-GCM key
 * held in the Android Keystore. save turns the state into JSON, encrypts it with the key that
 * getOrCreateKey makes on first use, and writes version, IV and ciphertext in one commit. read
 * reverses this using the stored IV and parseState. The three public methods are synchronized on
 * the instance, so calls through one store object never interleave.
 */
package com.example.bestphotoframe.foundation.frameclaim

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class FrameLifecycleStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    // Returns null when nothing is stored or the stored state cannot be decrypted or parsed.
    @Synchronized
    fun read(): FrameLifecycleState? {
        // save writes the IV and ciphertext together, so a missing one means there is no usable
        // state.
        val iv = preferences.getString(KEY_IV, null) ?: return null
        val ciphertext = preferences.getString(KEY_CIPHERTEXT, null) ?: return null

        // Every failure becomes null through getOrNull: bad Base64, a GCM tag mismatch after
        // tampering or a regenerated key, malformed JSON, or a missing required field.
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(TAG_LENGTH_BITS, Base64.decode(iv, Base64.NO_WRAP))
            )
            // doFinal checks the 128-bit authentication tag before it returns any plaintext.
            val plaintext = cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP))
            parseState(JSONObject(String(plaintext, Charsets.UTF_8)))
        }.getOrNull()
    }

    @Synchronized
    fun save(state: FrameLifecycleState) {
        // Both checks run before encryption, so a rejected state writes nothing.
        require(state.lifecycleToken.length >= 32) { "frame_lifecycle_token_invalid" }
        require(state.deviceId.isNotBlank()) { "frame_lifecycle_device_missing" }

        val plaintext = JSONObject()
            .put("lifecycle_token", state.lifecycleToken)
            .put("device_id", state.deviceId)
            .put("family_id", state.familyId ?: JSONObject.NULL)
            .put("family_name", state.familyName ?: JSONObject.NULL)
            .put("status", state.status)
            .toString()
            .toByteArray(Charsets.UTF_8)

        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher makes a fresh one for each encryption. It is read back
        // from cipher.iv and must be stored, because GCM cannot decrypt without it.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val ciphertext = cipher.doFinal(plaintext)

        // commit writes synchronously and reports success, which lets check fail the save. The
        // version int is written but read never looks at it.
        val saved = preferences.edit()
            .putInt(KEY_VERSION, STORE_VERSION)
            .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .commit()
        check(saved) { "frame_lifecycle_store_write_failed" }
    }

    @Synchronized
    fun clear() {
        // Removes every entry in this preferences file. The Keystore key stays, and later saves
        // reuse it.
        preferences.edit().clear().commit()
    }

    private fun getOrCreateKey(): SecretKey {
        // AndroidKeyStore must be loaded before it can be queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )
        // GCM with no padding matches TRANSFORMATION. A key built with other modes would be
        // rejected in cipher.init.
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return keyGenerator.generateKey()
    }

    private fun parseState(root: JSONObject): FrameLifecycleState {
        return FrameLifecycleState(
            lifecycleToken = root.getString("lifecycle_token"),
            deviceId = root.getString("device_id"),
            familyId = root.nullableString("family_id"),
            familyName = root.nullableString("family_name"),
            status = root.getString("status")
        )
    }

    private fun JSONObject.nullableString(key: String): String? {
        // An absent key and a JSON null both give null, matching the JSONObject.NULL that save
        // writes for null family fields.
        return if (!has(key) || isNull(key)) null else getString(key)
    }

    companion object {
        const val PREFERENCES_NAME = "bpf_frame_lifecycle"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "bpf_frame_lifecycle_aes_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_LENGTH_BITS = 128
        private const val STORE_VERSION = 1
        private const val KEY_VERSION = "version"
        private const val KEY_IV = "iv"
        private const val KEY_CIPHERTEXT = "ciphertext"
    }
}
