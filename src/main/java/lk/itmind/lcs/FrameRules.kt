/*
 * Flags a repeated frame number; throws unless incoming equals last or last+1.
 */
package lk.itmind.lcs

object FrameRules {
    fun duplicate(last: Long, incoming: Long): Boolean {
        require(incoming in 1..UInt.MAX_VALUE.toLong() && (incoming == last || incoming == last + 1)) { "Unexpected frame sequence" }
        return incoming == last
    }
}
