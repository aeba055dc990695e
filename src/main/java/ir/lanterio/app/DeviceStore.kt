package ir.lanterio.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Credential and state storage for the device pairing.
 *
 * The device token, cursor and poll interval are sealed with [KeystoreCipher] before they are
 * written to preferences.
 */
internal class DeviceStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("academy_device", Context.MODE_PRIVATE)

    /**
     * Only checks that a token entry exists; it does not decrypt it.
     */
    fun hasDevice(): Boolean = prefs.contains(TOKEN)

    /** Everything a poll needs, or null when the app has not been paired. */
    fun read(): Credential? {
        val token = secret(TOKEN) ?: return null
        // A missing or non-numeric poll value falls back to DEFAULT_POLL (15 minutes).
        val poll = secret(POLL)?.toIntOrNull() ?: DEFAULT_POLL
        return Credential(token = token, cursor = secret(CURSOR), pollMinutes = poll)
    }

    fun save(token: String, cursor: String?, pollMinutes: Int) {
        // A new pairing clears the reported markers, so the next reportIfNeeded sends both version
        // and FCM token.
        prefs.edit()
            .putString(TOKEN, KeystoreCipher.encrypt(token))
            .putString(POLL, KeystoreCipher.encrypt(pollMinutes.toString()))
            .remove(REPORTED_VERSION)
            .remove(REPORTED_FCM)
            .apply()
        // The cursor goes in a separate edit, and a null or blank cursor removes any stored one.
        updateCursor(cursor)
    }

    fun updateCursor(cursor: String?) {
        // Blank cursors are removed rather than encrypted, so read() reports them as null.
        if (cursor.isNullOrBlank()) {
            prefs.edit().remove(CURSOR).apply()
        } else {
            prefs.edit().putString(CURSOR, KeystoreCipher.encrypt(cursor)).apply()
        }
    }

    fun updatePoll(pollMinutes: Int) {
        prefs.edit().putString(POLL, KeystoreCipher.encrypt(pollMinutes.toString())).apply()
    }

    /** The version code the panel last recorded for this device, or 0 if it never has. */
    var reportedVersion: Int
        get() = prefs.getInt(REPORTED_VERSION, 0)
        set(value) { prefs.edit().putInt(REPORTED_VERSION, value).apply() }

    var reportedFcm: String?
        get() = prefs.getString(REPORTED_FCM, null)
        set(value) { prefs.edit().putString(REPORTED_FCM, value).apply() }

    var fcmToken: String?
        get() = prefs.getString(FCM, null)
        set(value) { prefs.edit().putString(FCM, value).apply() }

    /**
     * Afterwards hasDevice() is false and read() returns null until save() is called again.
     */
    fun clear() {
        prefs.edit()
            .remove(TOKEN).remove(CURSOR).remove(POLL)
            .remove(REPORTED_VERSION).remove(REPORTED_FCM)
            .apply()
        // The FCM token is kept.
    }

    private fun secret(key: String): String? =
        prefs.getString(key, null)?.let(KeystoreCipher::decrypt)

    internal data class Credential(val token: String, val cursor: String?, val pollMinutes: Int)

    companion object {
        private const val TOKEN = "token"
        private const val CURSOR = "cursor"
        private const val POLL = "poll"
        private const val REPORTED_VERSION = "reported_version"
        private const val REPORTED_FCM = "reported_fcm"
        private const val FCM = "fcm_token"
        const val DEFAULT_POLL = 15
    }
}
