/*
 * Matches a stream of channel edges against a fixed sequence of channels 0–3, reporting success
 * when the whole sequence arrives within timeoutMs of its first edge.
 */
package lk.itmind.lcs

class CycleDecoder(private val sequence: List<Int>, private val timeoutMs: Long) {
    private var index = 0
    private var started = 0L
    init { require(sequence.isNotEmpty() && sequence.all { it in 0..3 } && timeoutMs > 0) }

    // Returns true once the full channel sequence has been seen within timeoutMs
    fun edge(channel: Int, elapsedMs: Long): Boolean {
        if (index > 0 && elapsedMs - started > timeoutMs) index = 0
        if (channel == sequence[index]) {
            if (index == 0) started = elapsedMs
            index++
            if (index == sequence.size) { index = 0; return true }
        } else if (channel == sequence[0]) { index = 1; started = elapsedMs } else index = 0
        return false
    }
}
