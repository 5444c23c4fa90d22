/*
 * Cycle detection from channel edges: the sequence within the timeout, a late edge, a wrong
 * channel, overlapping partial matches, and refused settings.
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
        // A wrong or late edge falls back to the partial match that overlaps the true one.
        val overlapping = CycleDecoder(listOf(0, 1, 0, 2), 1000)
        listOf(0, 1, 0, 1, 0).forEachIndexed { i, channel -> overlapping.edge(channel, i * 100L) }
        assertTrue(overlapping.edge(2, 500))
        val late = CycleDecoder(listOf(0, 0, 1), 100)
        late.edge(0, 0); late.edge(0, 60); late.edge(0, 120)
        assertTrue(late.edge(1, 150))
    }

    @Test
    fun badSequenceOrTimeoutRefused() {
        assertThrows(IllegalArgumentException::class.java) { CycleDecoder(emptyList(), 1000) }
        assertThrows(IllegalArgumentException::class.java) { CycleDecoder(listOf(0, 4), 1000) }
        assertThrows(IllegalArgumentException::class.java) { CycleDecoder(listOf(0, 1), 0) }
    }
}
