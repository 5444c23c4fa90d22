/*
 * Cycle detection from channel edges: the sequence within the timeout, a late edge, a wrong
 * channel, and refused settings.
 */
package lk.itmind.lcs

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CycleDecoderTest {
    @Test
    fun sequenceWithinTimeoutIsACycle() {
        val decoder = CycleDecoder(listOf(0, 1, 2), 1000)
        assertFalse(decoder.edge(0, 0))
        assertFalse(decoder.edge(1, 400))
        assertTrue(decoder.edge(2, 1000))
    }

    @Test
    fun lateOrWrongEdgeStartsOver() {
        val decoder = CycleDecoder(listOf(0, 1, 2), 1000)
        decoder.edge(0, 0); decoder.edge(1, 100)
        assertFalse(decoder.edge(2, 1001))
        decoder.edge(0, 2000)
        assertFalse(decoder.edge(3, 2100))
        assertFalse(decoder.edge(2, 2200))
        // A repeated first channel restarts the sequence and its clock there.
        decoder.edge(0, 3000); decoder.edge(0, 3500); decoder.edge(1, 3600)
        assertTrue(decoder.edge(2, 4400))
    }

    @Test
    fun badSequenceOrTimeoutRefused() {
        assertThrows(IllegalArgumentException::class.java) { CycleDecoder(emptyList(), 1000) }
        assertThrows(IllegalArgumentException::class.java) { CycleDecoder(listOf(0, 4), 1000) }
        assertThrows(IllegalArgumentException::class.java) { CycleDecoder(listOf(0, 1), 0) }
    }
}
