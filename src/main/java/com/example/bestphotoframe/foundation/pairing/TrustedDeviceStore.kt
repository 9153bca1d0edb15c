/*
 * Persists paired peer devices in private shared preferences, with each peer's fields stored under
 * keys built from an encoded form of its id, and its trust secret sealed by an AES-GCM key held in
 * the Android keystore. One set lists the live ids and a second set records revoked ids. save
 * moves an id from revoked to live, and revoke does the reverse while deleting that peer's keys.
 * Peer lookups go through list, which rebuilds records from the committed preferences. Decrypted
 * secrets and a validity flag are cached in memory, and loadTrustSecret checks revocation and
 * local family authorization before it uses that cache.
 */
package com.example.bestphotoframe.foundation.pairing

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.example.bestphotoframe.foundation.auth.AuthSessionStore
import com.example.bestphotoframe.foundation.family.FamilySelectionStore
import com.example.bestphotoframe.foundation.identity.DeviceType
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class TrustedDeviceStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val secretBox = AndroidKeystoreSecretBox()
    /**
     * Decrypted secrets keyed by device id. Stored and returned values are copies, so callers
     * can't alter the cached bytes.
     */
    private val secretCache = ConcurrentHashMap<String, ByteArray>()
    /**
     * Last known trust outcome per device id. save, revoke and loadTrustSecret write it, and
     * promoteToFamily clears it.
     */
    private val trustValidityCache = ConcurrentHashMap<String, Boolean>()

    /**
     * The device id is passed as associated data, so a ciphertext moved under another id's keys
     * fails to decrypt. Listing, un-revoking and the fields go in one commit. The caches change
     * only after that commit succeeds, and a failed commit throws IllegalStateException.
     */
    fun save(peer: TrustedDevice, trustSecret: ByteArray) {
        val suffix = keySuffix(peer.deviceId)
        val encryptedSecret = secretBox.encrypt(
            plaintext = trustSecret,
            aad = peer.deviceId.toByteArray(Charsets.UTF_8),
        )
        // The set returned by getStringSet must not be modified in place, so it is copied into a
        // new mutable set first.
        val index = preferences.getStringSet(KEY_INDEX, emptySet())
            .orEmpty()
            .toMutableSet()
        index += peer.deviceId
        val revoked = preferences.getStringSet(KEY_REVOKED_INDEX, emptySet())
            .orEmpty()
            .toMutableSet()
        revoked -= peer.deviceId
        val committed = preferences.edit()
            .putStringSet(KEY_INDEX, index)
            .putStringSet(KEY_REVOKED_INDEX, revoked)
            .putString("${suffix}_type", peer.deviceType.name)
            .putString("${suffix}_name", peer.displayName)
            .putLong("${suffix}_paired", peer.pairedAtEpochMillis)
            .putString("${suffix}_scope", peer.scope.name)
            .apply {
                // A null or blank family id removes any stored one, so re-saving a peer without a
                // family clears the old link.
                val familyId = peer.familyId?.takeIf { it.isNotBlank() }
                if (familyId != null) putString("${suffix}_family_id", familyId) else remove("${suffix}_family_id")
            }
            .putString("${suffix}_secret", encryptedSecret)
            .commit()
        if (!committed) {
            error("trusted_device_persist_failed")
        }
        secretCache[peer.deviceId] = trustSecret.copyOf()
        trustValidityCache[peer.deviceId] = true
    }

    /**
     * Skips revoked ids and any entry whose type key is missing or names no DeviceType constant. A
     * missing name falls back to the id, a missing paired time to 0, and a missing or unknown
     * scope to TRIAL. Results are sorted newest pairing first.
     */
    fun list(): List<TrustedDevice> {
        val revoked = revokedIds()
        return preferences.getStringSet(KEY_INDEX, emptySet())
            .orEmpty()
            .asSequence()
            .filterNot { it in revoked }
            .mapNotNull { deviceId ->
                val suffix = keySuffix(deviceId)
                val typeName = preferences.getString("${suffix}_type", null) ?: return@mapNotNull null
                val type = runCatching { DeviceType.valueOf(typeName) }.getOrNull() ?: return@mapNotNull null
                TrustedDevice(
                    deviceId = deviceId,
                    deviceType = type,
                    displayName = preferences.getString("${suffix}_name", deviceId) ?: deviceId,
                    pairedAtEpochMillis = preferences.getLong("${suffix}_paired", 0L),
                    scope = preferences
                        .getString("${suffix}_scope", null)
                        ?.let { runCatching { TrustedDeviceScope.valueOf(it) }.getOrNull() }
                        ?: TrustedDeviceScope.TRIAL,
                    familyId = preferences.getString("${suffix}_family_id", null)?.takeIf { it.isNotBlank() },
                )
            }
            .toList()
            .sortedByDescending { it.pairedAtEpochMillis }
    }

    fun find(deviceId: String): TrustedDevice? =
        list().firstOrNull { it.deviceId == deviceId }

    /**
     * Peer "a" conflicts with a stored phone "b", but peer "b" does not conflict with itself.
     */
    fun hasConflictingTrustedPhone(peerDeviceId: String): Boolean {
        return list().any { it.deviceType == DeviceType.PHONE && it.deviceId != peerDeviceId }
    }

    /**
     * With zero or one stored phone nothing changes and it returns true. With two or more, every
     * phone is revoked, not just the extras, and it returns false.
     */
    fun enforceSingleTrialPhoneTrust(): Boolean {
        val phones = list().filter { it.deviceType == DeviceType.PHONE }
        if (phones.size <= 1) return true
        phones.forEach { revoke(it.deviceId) }
        return false
    }

    /**
     * The family id is trimmed, so " f1 " is stored as "f1", and a blank one throws
     * IllegalArgumentException. Returns false without writing when the device isn't listed
     * (absent, revoked or with an unreadable type).
     */
    fun promoteToFamily(deviceId: String, familyId: String): Boolean {
        val id = familyId.trim()
        require(id.isNotEmpty()) { "family_id_required" }
        val trusted = find(deviceId) ?: return false
        val suffix = keySuffix(trusted.deviceId)
        val committed = preferences.edit()
            .putString("${suffix}_scope", TrustedDeviceScope.FAMILY.name)
            .putString("${suffix}_family_id", id)
            .commit()
        if (committed) trustValidityCache.remove(deviceId)
        return committed
    }

    /**
     * Works on entries of type PHONE. If any are already FAMILY-scoped to this id, the rest are
     * revoked and it returns true. Otherwise a single entry is promoted, two or more are all
     * revoked with false, and none returns false with no writes.
     */
    fun migrateFrameTrustToFamily(familyId: String): Boolean {
        val id = familyId.trim()
        require(id.isNotEmpty()) { "family_id_required" }
        val frames = list().filter { it.deviceType == DeviceType.PHONE }
        val familyFrames = frames.filter { it.scope == TrustedDeviceScope.FAMILY && it.familyId == id }
        if (familyFrames.isNotEmpty()) {
            frames
                .filterNot { it.scope == TrustedDeviceScope.FAMILY && it.familyId == id }
                .forEach { revoke(it.deviceId) }
            return true
        }
        return if (frames.size == 1) {
            promoteToFamily(frames.single().deviceId, id)
        } else {
            if (frames.size > 1) frames.forEach { revoke(it.deviceId) }
            false
        }
    }

    /**
     * Same steps over entries of type FRAME. For example, three frames with one already in family
     * f keeps that one and revokes two, while two frames with none in f revokes both and returns
     * false.
     */
    fun migratePhoneTrustToFamily(familyId: String): Boolean {
        val id = familyId.trim()
        require(id.isNotEmpty()) { "family_id_required" }
        val phones = list().filter { it.deviceType == DeviceType.FRAME }
        val familyPhones = phones.filter { it.scope == TrustedDeviceScope.FAMILY && it.familyId == id }
        if (familyPhones.isNotEmpty()) {
            phones
                .filterNot { it.scope == TrustedDeviceScope.FAMILY && it.familyId == id }
                .forEach { revoke(it.deviceId) }
            return true
        }
        return if (phones.size == 1) {
            promoteToFamily(phones.single().deviceId, id)
        } else {
            if (phones.size > 1) phones.forEach { revoke(it.deviceId) }
            false
        }
    }

    /**
     * Only family-scoped FRAME peers face extra checks: a non-blank family id, a stored auth
     * session, and an active family selection equal to that id. Every other peer passes.
     */
    private fun isLocallyAuthorizedForTrust(peer: TrustedDevice): Boolean {
        if (peer.scope != TrustedDeviceScope.FAMILY) return true
        if (peer.deviceType != DeviceType.FRAME) return true
        val peerFamilyId = peer.familyId?.takeIf { it.isNotBlank() } ?: return false
        AuthSessionStore(appContext).load() ?: return false
        return FamilySelectionStore(appContext).getActiveFamilyId() == peerFamilyId
    }

    /**
     * Revocation is checked first, so a revoked id also drops its cached secret. The authorization
     * check runs before the cache lookup, so a cached secret is withheld once the session or
     * active family no longer matches.
     */
    fun loadTrustSecret(deviceId: String): ByteArray? {
        if (isRevoked(deviceId)) {
            secretCache.remove(deviceId)
            trustValidityCache[deviceId] = false
            return null
        }
        val trusted = find(deviceId) ?: return null
        if (!isLocallyAuthorizedForTrust(trusted)) return null
        secretCache[deviceId]?.let { return it.copyOf() }
        // With no stored ciphertext, the device is marked invalid and the call returns null.
        val encoded = preferences.getString("${keySuffix(deviceId)}_secret", null) ?: run {
            trustValidityCache[deviceId] = false
            return null
        }
        // Any decrypt failure, such as a malformed string, a replaced keystore key or a failed GCM
        // tag check, becomes null and is recorded as invalid. On success a copy is cached and
        // another copy is returned.
        return runCatching {
            secretBox.decrypt(encoded, deviceId.toByteArray(Charsets.UTF_8))
        }.getOrNull()?.also {
            secretCache[deviceId] = it.copyOf()
            trustValidityCache[deviceId] = true
        }?.copyOf().also {
            if (it == null) trustValidityCache[deviceId] = false
        }
    }

    /**
     * Runs every check and cache side effect of loadTrustSecret.
     */
    fun isTrusted(deviceId: String): Boolean =
        loadTrustSecret(deviceId) != null

    /**
     * Unknown ids still land in the revoked set. Caches are cleared whatever the commit result,
     * and the returned flag reports only whether the preferences write succeeded.
     */
    fun revoke(deviceId: String): Boolean {
        val suffix = keySuffix(deviceId)
        val index = preferences.getStringSet(KEY_INDEX, emptySet())
            .orEmpty()
            .toMutableSet()
        index -= deviceId
        val revoked = preferences.getStringSet(KEY_REVOKED_INDEX, emptySet())
            .orEmpty()
            .toMutableSet()
        revoked += deviceId
        val committed = preferences.edit()
            .putStringSet(KEY_INDEX, index)
            .putStringSet(KEY_REVOKED_INDEX, revoked)
            .remove("${suffix}_type")
            .remove("${suffix}_name")
            .remove("${suffix}_paired")
            .remove("${suffix}_scope")
            .remove("${suffix}_family_id")
            .remove("${suffix}_secret")
            .commit()
        secretCache.remove(deviceId)
        trustValidityCache[deviceId] = false
        return committed
    }

    fun isRevoked(deviceId: String): Boolean =
        deviceId in revokedIds()

    private fun revokedIds(): Set<String> =
        preferences.getStringSet(KEY_REVOKED_INDEX, emptySet())
            .orEmpty()
            .toSet()

    // Preference keys are derived from a URL-safe Base64 form of the device id.
    private fun keySuffix(deviceId: String): String =
        Base64.encodeToString(
            deviceId.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )

    /**
     * Seals byte arrays with one AES-GCM key kept in the Android keystore under a fixed alias,
     * created on first use and reused afterwards.
     */
    private class AndroidKeystoreSecretBox {
        // Output format: base64(iv) + "." + base64(ciphertext)
        fun encrypt(plaintext: ByteArray, aad: ByteArray): String {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is supplied. The key requires randomized encryption, so the cipher generates a
            // fresh IV, which is read back after doFinal.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            cipher.updateAAD(aad)
            val ciphertext = cipher.doFinal(plaintext)
            val iv = cipher.iv
            return "${encode(iv)}.${encode(ciphertext)}"
        }

        fun decrypt(encoded: String, aad: ByteArray): ByteArray {
            // Input that does not split into exactly two parts on '.' fails the require with
            // IllegalArgumentException.
            val parts = encoded.split('.')
            require(parts.size == 2)
            val iv = decode(parts[0])
            val ciphertext = decode(parts[1])
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // 128 is the GCM tag length in bits. The associated data must match what was given at
            // encryption, or doFinal throws.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
            cipher.updateAAD(aad)
            return cipher.doFinal(ciphertext)
        }

        // Loads the keystore on each call. If no secret key entry exists under the alias, it
        // generates one limited to GCM with no padding.
        private fun getOrCreateKey(): SecretKey {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey?.let {
                return it
            }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            return generator.generateKey()
        }

        // Unlike keySuffix, this keeps Base64 padding, and decode accepts it.
        private fun encode(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)

        private fun decode(value: String): ByteArray =
            Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP)

        companion object {
            private const val ANDROID_KEYSTORE = "AndroidKeyStore"
            private const val TRANSFORMATION = "AES/GCM/NoPadding"
            private const val KEY_ALIAS = "bpf_pairing_wrap_v1"
        }
    }

    companion object {
        private const val PREFS_NAME = "bpf_trusted_devices"
        private const val KEY_INDEX = "trusted_device_ids"
        private const val KEY_REVOKED_INDEX = "revoked_device_ids"
    }
}
