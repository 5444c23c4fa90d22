/*
 * Admin passcode setup and unlock under Robolectric: length bounds, one setup only, and the
 * one-minute lockout after the fifth failure in a row.
 */
package lk.itmind.lcs

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the application context, and AdminSecurity keeps its state in that
 * context's shared preferences, which start fresh for each test.
 */
@RunWith(RobolectricTestRunner::class)
class AdminSecurityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val security = AdminSecurity(context)

    @Test
    fun setupThenUnlock() {
        security.create("line-admin")
        assertTrue(security.configured())
        assertTrue(security.unlock("line-admin"))
        assertFalse(security.unlock("line-admix"))
    }

    @Test
    fun passcodeLengthAndSecondSetupRefused() {
        // Passcodes shorter than 8 or longer than 64 characters throw, and a refused create leaves
        // nothing configured.
        assertThrows(IllegalArgumentException::class.java) { security.create("1234567") }
        assertThrows(IllegalArgumentException::class.java) { security.create("x".repeat(65)) }
        assertFalse(security.configured())
        security.create("x".repeat(64))
        // Once a passcode is set, create throws even for a valid one, and the first passcode still
        // unlocks.
        assertThrows(IllegalArgumentException::class.java) { security.create("12345678") }
        assertTrue(security.unlock("x".repeat(64)))
    }

    @Test
    fun fifthFailureBlocksForOneMinuteAndSuccessResets() {
        security.create("12345678")
        // Four failures then a success: the success clears the count, so the block needs five more
        // failures in a row.
        repeat(4) { assertFalse(security.unlock("wrong")) }
        assertTrue(security.unlock("12345678"))
        repeat(4) { assertFalse(security.unlock("wrong")) }
        val before = System.currentTimeMillis()
        // The fifth failure in a row still returns false. Only later calls throw, even with the
        // right passcode.
        assertFalse(security.unlock("wrong"))
        val blocked = assertThrows(IllegalArgumentException::class.java) { security.unlock("12345678") }
        assertEquals("Too many attempts. Wait one minute.", blocked.message)
        val until = context.getSharedPreferences("admin", Context.MODE_PRIVATE).getLong("blockedUntil", 0)
        // blockedUntil is an epoch time one minute after the fifth failure. The extra 1000 ms
        // allows for time spent between reading before and the write.
        assertTrue(until - before in 60_000..61_000)
    }
}
