/*
 * Stores an admin passcode only as a salted PBKDF2-HMAC-SHA256 hash in private preferences and
 * checks entered passcodes against it. create must succeed once before unlock can match, and
 * failed unlocks are counted to impose a one-minute lockout.
 */
package lk.itmind.lcs

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class AdminSecurity(context: Context) {
    private val prefs = context.getSharedPreferences("admin", Context.MODE_PRIVATE)
    fun configured() = prefs.contains("hash")

    private fun hash(pin: String, salt: ByteArray): ByteArray {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // 200,000 iterations and a 256-bit key; create and unlock share this, so changing either
        // value invalidates stored hashes.
        return factory.generateSecret(PBEKeySpec(pin.toCharArray(), salt, 200_000, 256)).encoded
    }

    fun create(pin: String) {
        require(!configured()) { "Admin passcode already configured" }
        require(pin.length in 8..64) { "Use at least 8 characters" }
        // A fresh 16-byte salt per setup; commit writes synchronously and returns false on
        // failure, which check turns into an exception.
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        check(
            prefs.edit()
                .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("hash", Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP))
                .commit(),
        ) { "Check failed." }
    }

    fun unlock(pin: String): Boolean {
        val now = System.currentTimeMillis()
        // Blocking throws instead of returning false; with no stored blockedUntil the limit is 0,
        // so unlocking is allowed.
        require(now >= prefs.getLong("blockedUntil", 0)) { "Too many attempts. Wait one minute." }
        val salt = Base64.decode(prefs.getString("salt", ""), Base64.NO_WRAP)
        val ok = MessageDigest.isEqual(
            hash(pin, salt),
            Base64.decode(prefs.getString("hash", ""), Base64.NO_WRAP),
        )
        // Five or more consecutive failures lock unlocking for one minute
        val failures = if (ok) 0 else prefs.getInt("failures", 0) + 1
        // Example: the fifth wrong passcode blocks for 60 s, a sixth after that blocks again, and
        // a correct one resets both values to 0.
        prefs.edit().putInt("failures", failures).putLong("blockedUntil", if (failures >= 5) System.currentTimeMillis() + 60_000 else 0).commit()
        return ok
    }
}
