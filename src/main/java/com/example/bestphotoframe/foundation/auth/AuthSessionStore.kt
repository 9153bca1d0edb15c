/*
 * Stores one signed-in session across restarts as AES-GCM ciphertext in private SharedPreferences,
 * under a key held in the AndroidKeyStore. save turns the session into JSON, encrypts it with a
 * new IV and writes the IV and ciphertext together. load reverses these steps and returns null on
 * any failure. clear removes both entries. All three methods share the same synchronized lock, so
 * a load never sees a half-finished save. The key is created on first use and kept for later
 * calls.
 */
package com.example.bestphotoframe.foundation.auth

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.example.bestphotoframe.foundation.cloud.CloudAuthUser
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Keeps the signed-in session encrypted with an AndroidKeyStore AES key, like FrameLifecycleStore.
 */
class AuthSessionStore(context: Context) {
    /**
     * Holds only the two Base64 entries, KEY_IV and KEY_CIPHERTEXT; the key never leaves the
     * keystore.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    // Null when nothing is stored or the stored session cannot be decrypted or parsed.
    @Synchronized
    fun load(): StoredAuthSession? {
        // Both entries are needed, and a lone IV or lone ciphertext reads as no session.
        val iv = preferences.getString(KEY_IV, null) ?: return null
        val ciphertext = preferences.getString(KEY_CIPHERTEXT, null) ?: return null
        // Every failure becomes null: a GCM tag mismatch from altered bytes, a regenerated key,
        // bad Base64 or a missing JSON field.
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(TAG_LENGTH_BITS, Base64.decode(iv, Base64.NO_WRAP))
            )
            val root = JSONObject(String(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), Charsets.UTF_8))
            val user = root.getJSONObject("user")
            StoredAuthSession(
                accessToken = root.getString("access_token"),
                refreshToken = root.getString("refresh_token"),
                tokenType = root.getString("token_type"),
                accessExpiresAtEpochMillis = root.getLong("access_expires_at"),
                user = CloudAuthUser(
                    id = user.getString("id"),
                    email = user.getString("email"),
                    displayName = if (user.isNull("display_name")) null else user.getString("display_name")
                )
            )
        }.getOrNull()
    }

    /**
     * Runs under the same lock as load and clear, so the two preference entries are always read
     * and written as a pair.
     */
    @Synchronized
    fun save(session: StoredAuthSession) {
        val plaintext = JSONObject()
            .put("access_token", session.accessToken)
            .put("refresh_token", session.refreshToken)
            .put("token_type", session.tokenType)
            .put("access_expires_at", session.accessExpiresAtEpochMillis)
            .put(
                "user",
                JSONObject()
                    .put("id", session.user.id)
                    .put("email", session.user.email)
                    .put("display_name", session.user.displayName ?: JSONObject.NULL)
            )
            .toString()
            .toByteArray(Charsets.UTF_8)
        // A fresh random IV on each save.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied here, so the keystore provider picks a random one, and cipher.iv is
        // read after encryption to store it.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val ciphertext = cipher.doFinal(plaintext)
        // commit writes synchronously and reports success, which the check below relies on.
        val saved = preferences.edit()
            .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .commit()
        // A failed write throws IllegalStateException, so callers never assume a session was kept
        // when it wasn't.
        check(saved) { "auth_session_store_write_failed" }
    }

    @Synchronized
    fun clear() {
        // After this, load returns null; the keystore key stays and is reused by the next save.
        preferences.edit().clear().commit()
    }

    /**
     * Each call reloads the keystore. Only the first call, or a call after the alias was deleted,
     * generates a new key, and that makes any older ciphertext unreadable.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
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

    /**
     * Renaming PREFERENCES_NAME or KEY_ALIAS orphans existing sessions, which load then reports as
     * null.
     */
    companion object {
        private const val PREFERENCES_NAME = "bpf_auth_session"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "bpf_auth_session_aes_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Must match the tag length of the ciphertext, or decryption fails and load returns null.
         */
        private const val TAG_LENGTH_BITS = 128
        private const val KEY_IV = "iv"
        private const val KEY_CIPHERTEXT = "ciphertext"
    }
}
