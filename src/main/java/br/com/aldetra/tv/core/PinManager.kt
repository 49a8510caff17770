/*
 * Keeps the parental PIN as a random salt and a SHA-256 hash in app-private preferences. The
 * constructor seeds the default PIN on first run, and setPin checks the new PIN and replaces both
 * values. verify rehashes the candidate with the stored salt and compares the hex strings. clear
 * blanks the hash, so hasPin and verify both turn false.
 */
package br.com.aldetra.tv.core

import android.app.Application
import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The parental PIN: 4 to 8 digits, stored as a salted SHA-256 hash. A fresh install has the PIN
 * 1234, as the parental settings tell the user; clear() removes the PIN altogether.
 */
class PinManager(app: Application) {
    private val prefs = app.getSharedPreferences("aldetra_pin", Context.MODE_PRIVATE)

    init {
        // Checks that the key exists, not that it has a value, so a PIN blanked by clear() stays
        // blanked after a restart and does not go back to the default.
        if (!prefs.contains(KEY_HASH)) store(DEFAULT_PIN)
    }

    fun hasPin(): Boolean = !prefs.getString(KEY_HASH, null).isNullOrEmpty()

    fun setPin(pin: String) {
        require(pin.length in 4..8 && pin.all { it.isDigit() }) { "O PIN deve ter de 4 a 8 dígitos." }
        store(pin)
    }

    fun verify(pin: String): Boolean {
        val hash = prefs.getString(KEY_HASH, null)
        if (hash.isNullOrEmpty()) return false
        return hash == hash(prefs.getString(KEY_SALT, "").orEmpty(), pin)
    }

    fun clear() {
        prefs.edit().putString(KEY_HASH, "").apply()
    }

    private fun store(pin: String) {
        // Draws 16 random bytes, which become 32 lowercase hex characters. Each store makes a new
        // salt, so saving the same PIN twice gives two different hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        prefs.edit().putString(KEY_SALT, salt).putString(KEY_HASH, hash(salt, pin)).apply()
    }

    private fun hash(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val KEY_HASH = "pin_hash"
        const val KEY_SALT = "pin_salt"
        const val DEFAULT_PIN = "1234"
    }
}
