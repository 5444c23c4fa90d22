/*
 * Matches a stream of channel edges against a fixed sequence of channels 0–3, reporting success
 * when the whole sequence arrives within timeoutMs of its first edge.
 */
package lk.itmind.lcs

class CycleDecoder(private val sequence: List<Int>, private val timeoutMs: Long) {
    private var index = 0
    // Times of the matched edges; the first is the partial match's start, which a fallback to an
    // overlapping partial match moves to that match's own first edge
    private val times = LongArray(sequence.size)
    init { require(sequence.isNotEmpty() && sequence.all { it in 0..3 } && timeoutMs > 0) }

    // Returns true once the full channel sequence has been seen within timeoutMs
    fun edge(channel: Int, elapsedMs: Long): Boolean {
        while (index > 0 && elapsedMs - times[0] > timeoutMs) fallBack()
        while (index > 0 && channel != sequence[index]) fallBack()
        if (channel == sequence[index]) {
            times[index] = elapsedMs
            index++
            if (index == sequence.size) { index = 0; return true }
        }
        return false
    }

    // Drops to the longest tail of the matched edges that also begins the sequence, or to none
    private fun fallBack() {
        val length = (index - 1 downTo 1).firstOrNull {
            sequence.subList(index - it, index) == sequence.subList(0, it)
        } ?: 0
        times.copyInto(times, 0, index - length, index)
        index = length
    }
}
