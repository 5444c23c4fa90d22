/*
 * Frame numbering: a repeat is a duplicate, the next number is new, anything else throws.
 */
package lk.itmind.lcs

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FrameRulesTest {
    @Test
    fun sameIsDuplicateAndNextIsNew() {
        assertTrue(FrameRules.duplicate(5, 5))
        assertFalse(FrameRules.duplicate(5, 6))
    }

    @Test
    fun otherNumbersRejected() {
        listOf(5L to 7L, 5L to 4L, 0L to 0L, 4_294_967_295L to 4_294_967_296L).forEach { (last, incoming) ->
            assertThrows(IllegalArgumentException::class.java) { FrameRules.duplicate(last, incoming) }
        }
    }
}
